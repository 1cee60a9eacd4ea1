package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import com.giphy.sdk.core.models.Media;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.StickerBean;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.message.SendMessagePresenter;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.ChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.io.File;
import java.util.HashMap;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener {
    private static final String TAG = DefaultChatRoomActivity.class.getSimpleName();
    private HashMap<Integer, Long> sendMessage;
    private LinearLayout favoriteLayout, muteLayout, blockLayout, chatGalleryLayout, settingLayout, addMemberLayout, searchLayout;
    private LinearLayout videoCallLayout;
    private LinearLayout audioCallLayout;
    private LinearLayout deleteLayout;
    private Button btnAdd;
    private Button btnBlock;
    private JSONArray botMenuArray;
    private ViewGroup frameIllegalAlert;
    private ChatMessageAdapter adapter;
    private ImageButton videoCallImgBtn;
    private ImageButton audioCallImgBtn;

    private boolean hasUnsended = false;

    private boolean showBotMenu;
    private Contact contact;

    private SecureCommDBManager dbManager;
    private Handler mHandler;

    private SendMessagePresenter sendMessagePresenter;

    @Override
    protected void sendMessage(float size) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_text_msg, null, this);
        // A size of -1 means no custom font size. Any other size also counts toward marketing
        // mission 9.
        if (size > -1) {
            Log.writeEventLogToFireBase(Log.k_1v1_send_font_size_text, null, this);
        }

        // Text over 5000 characters is not sent. Only a toast appears, and the typed text and
        // hasUnsended stay as they are.
        if (editMessage.getText().toString().length() > 5000) {
            showTextLimitToast();
        } else {
            if (size != -1.0f) {
                Tools.setMarketingMissionLog(9, account);
            }
            Tools.setMarketingMissionLog(37, account);
            // An empty editMessage is passed through as is. The presenter decides what to do with
            // it.
            sendMessagePresenter.sendTextMessage(contact, editMessage.getText().toString(), null, "", size, null);
            hasUnsended = false;
        }
    }

    @Override
    void sendGifMessage(Media media){
        Log.writeEventLogToFireBase(Log.K_1v1_send_gif_msg, null, this);
        Tools.setMarketingMissionLog(22, account);
        // Recent GIF ids are stored as one comma-terminated string with the newest first. For
        // example, sending "c" with the list "b,c," gives "b," and then "c,b,". An empty list
        // becomes "c,".
        String gifIdList = PreferenceUtil.getInstance().getGifIdList();
        if(gifIdList.isEmpty()) {
            gifIdList = media.getId() + ",";
            PreferenceUtil.getInstance().setGifIdList(gifIdList);
        }
        else if(gifIdList.contains(media.getId())){
            gifIdList = gifIdList.replaceAll(media.getId()+",", "");
            gifIdList = media.getId() + "," + gifIdList;
            PreferenceUtil.getInstance().setGifIdList(gifIdList);
        }
        else {
            gifIdList = media.getId() + "," + gifIdList;
            PreferenceUtil.getInstance().setGifIdList(gifIdList);
        }
        sendMessagePresenter.sendGifMessage(contact, media);
        // This reloads the GIF picks after the preference is written, so the new order shows at
        // once.
        getMyDefaultGif();
        hasUnsended = false;
    }

    @Override
    void sendQuoteMessage(float size) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_text_msg, null, this);
        if (size > -1) {
            Log.writeEventLogToFireBase(Log.k_1v1_send_font_size_text, null, this);
        }

        sendMessagePresenter.sendTextMessage(contact
                , editMessage.getText().toString()
                , (ChatMessage) quoteEditMessage
                , ""
                , size, null);
        // After a quote is sent, the menu returns to Normal.
        showMenu(MenuState.Normal);
        hasUnsended = false;
    }

    @Override
    void sendEditMessage(float size) {
        // Only a ChatMessage can be edited. For any other quote type the call does nothing and the
        // text stays in the box.
        if (quoteEditMessage instanceof ChatMessage) {
            Log.writeEventLogToFireBase(Log.k_1v1_send_edit_msg, null, this);
            Tools.setMarketingMissionLog(11, account);

            ChatMessage chatMessage = (ChatMessage) quoteEditMessage;
            String msgJson = getEditJson((ChatMessage) quoteEditMessage, editMessage.getText().toString());
            // The stored row and the in-memory message are rewritten with the edit JSON before
            // sending, so refreshNoScroll shows the edited text without moving the list.
            dbManager.updateMessageById(chatMessage.getId(), msgJson);
            dbManager.updateMessageEditById(true, chatMessage.getId());
            chatMessage.setMsg(msgJson);
            sendMessagePresenter.sendMessage(contact, editMessage.getText().toString()
                    , chatMessage, "", 71);
            editMessage.setText("");
            showMenu(MenuState.Normal);
            refreshNoScroll();
            hasUnsended = false;
        }
    }

    @Override
    void sendSticker(StickerBean stickerBean) {
        Bundle bundle = new Bundle();
        bundle.putString("sticker_prd_id", stickerBean.getProductId() + "");
        // Sticker details are sent with the event log as strings, and the product id is converted
        // with + "".
        bundle.putString("sticker_id", stickerBean.getStickerId());
        bundle.putString("sticker_name", stickerBean.getName());
        Log.writeEventLogToFireBase(Log.K_1v1_send_sticker_msg, bundle, this);
        Tools.setMarketingMissionLog(23, account);
        quoteEditMessage = null;
        sendMessagePresenter.sendStickerMessage(contact, stickerBean, (ChatMessage) quoteEditMessage);
        hasUnsended = false;
        if (quoteEditMessage != null) {
            quoteEditMessage = null;
            showMenu(MenuState.Normal);
        }
    }

    /**
     * Images are processed and sent on a worker thread. The "imagePath" extra is one image with
     * its "imageMessage" caption. Otherwise "data" holds '|'-separated paths sent without a
     * caption, so "a.jpg|b.gif" makes two scheduled sends.
     */
    private void sendScheduleImage(Intent data, long scheduleTime) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_schedule_text_msg, null, this);
        Tools.setMarketingMissionLog(7, account);
        Tools.setMarketingMissionLog(34, account);
        showProgressDialog();
        showMenu(MenuState.Normal);
        new Thread(() -> {
            String originalPath = data.getStringExtra("imagePath");
            String message = data.getStringExtra("imageMessage");
            if (originalPath != null && !originalPath.isEmpty()) {
                Log.d(TAG, "imagePath: " + originalPath);
                // PictureUtil.handleImage fills this point with the width and height, so it must
                // start fresh for each image.
                Point pic_size = new Point(0, 0);
                File[] fileArray = PictureUtil.handleImage(originalPath, pic_size, account);
                // for a gif, the original file is sent along with the two processed files
                if (originalPath.endsWith(".gif") && fileArray != null && fileArray.length > 1) {
                    fileArray = new File[]{fileArray[0], fileArray[1], new File(originalPath)};
                }
                int w = pic_size.x;
                int h = pic_size.y;
                sendMessagePresenter.sendScheduleImage(contact, fileArray, w, h, message, scheduleTime);
                hasUnsended = false;
            } else {
                String path = data.getStringExtra("data");
                String[] paths = path.split("\\|");
                for (int i = 0; i < paths.length; i++) {
                    String p = paths[i];
                    Log.d(TAG, "choose image:" + p);
                    if (p == null) {
                        // Toasts must go through mHandler because this runs off the UI thread.
                        mHandler.post(() -> {
                            Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                        });
                    } else {
                        Point pic_size = new Point(0, 0);
                        File[] fileArray = PictureUtil.handleImage(p, pic_size, account);
                        if (p.endsWith(".gif") && fileArray != null && fileArray.length > 1) {
                            fileArray = new File[]{fileArray[0], fileArray[1], new File(p)};
                        }
                        int w = pic_size.x;
                        int h = pic_size.y;

                        if (fileArray != null) {
                            sendMessagePresenter.sendScheduleImage(contact, fileArray, w, h, "", scheduleTime);
                            hasUnsended = false;
                        }
                    }
                }
            }
        }).start();
        // This flag is cleared as soon as the worker starts, not after the images are sent.
        hasUnsended = false;
    }

    @Override
    protected void sendScheduleMessage(long scheduleTime) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_schedule_text_msg, null, this);
        Tools.setMarketingMissionLog(7, account);
        showProgressDialog();
        // The progress dialog is shown before the scheduled text is handed to the presenter, and
        // this method does not dismiss it.
        sendMessagePresenter.sendScheduleMessage(contact, editMessage.getText().toString(), scheduleTime);
        hasUnsended = false;
    }

    @Override
    protected void goFreeCall(boolean isVideo) {
        // The checks run in this order: device call capability, then camera and microphone
        // permission, then friendship. After a permission request the method returns, so the user
        // has to tap again once the permission is granted.
        if (!GlobalData.isEnableCall()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            // This flag is set before the permission dialog is shown.
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
            return;
        }

        if (contact.isFriend()) {
            showFreeCallDialog();
        } else {
            showAddFriendFirstDialog(getString(R.string.add_friend_first_audio));
        }
        showMenu(MenuState.Normal);
    }

    private void showFreeCallDialog() {
        // The first callback starts an audio call and the second a video call.
        FunctionViewUtil.getInstance().showCallFunctionDialog(this, (view)-> {
            freeCallAction(contact, false);
        }, (view)-> {
            freeCallAction(contact, true);
        });
    }

    private void showFreeCallConfirmDialog(boolean isVideo) {

        String title = getString(R.string.voice_call_title);
        String message = getString(R.string.voice_call_content, contact.getNameForDisplay());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
            Log.d(TAG, "Try to join voice call.");
            freeCallAction(contact, isVideo);
        });
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.show();
    }

    @Override
    protected void switchBurn(boolean enable) {
        if(contact == null){
            return;
        }
        if(enable){
            if(contact.getBurn_msg_switch()) {
                switchBurnToDelete();
                onSetReadToDeleteSelectButton(contact.getRead_to_delete_millisecond());
            }
        }
        else {
            if (contact.getRead_to_delete_setting() == 0) {
                goBurnSettingActivity();
            } else {
                switchBurnToDelete();
                onSetReadToDeleteSelectButton(contact.getRead_to_delete_millisecond());
            }
        }
    }

    @Override
    protected void functionClick(FunctionType functionType) {
        switch (functionType){
            case Camera:
                showCameraFunction();
                break;
            case Safebox:
                goSafebox();
                break;
            case ShareContact:
                Intent intent3 = new Intent(this, ShareContactActivity.class);
                // The share screen receives the contact's account name, and its result comes back
                // under request code 26.
                intent3.putExtra("PARAM_ROOM_DATA_STR", contact.getAccountName());
                goActivityForResult(intent3, 26);
                break;
            case ShareLocation:
                if(checkPermissionAndServiceOfLocation()) {
                    goShareLocation();
                }
                break;
            case KanBan:
                goKanBan();
                break;
            // This path goes straight to freeCallAction for video. It does not check
            // GlobalData.isEnableCall or permissions the way goFreeCall does.
            case VideoCall:
                if(contact.isFriend()) {
                    freeCallAction(contact, true);
                }
                else {
                    showAddFriendFirstDialog(getString(R.string.add_friend_first_video));
                }
                showMenu(MenuState.Normal);
                break;
            default:
        }
    }

    private void goSafebox() {
        Intent intent = new Intent(mActivity, SafeboxActivity.class);
        intent.putExtra("KEY_CONTACT", contact);
        showMenu(MenuState.Normal);
        startActivity(intent);
    }

    void sendContactInfo(String accountId) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_contact_info_msg, null, this);
        Tools.setMarketingMissionLog(32, account);
        sendMessagePresenter.sendContactInfoMessage(contact, accountId);
        hasUnsended = false;
    }

    private String getEditJson(ChatMessage chatMessage, String message) {
        return MqttMessageUtil.createEditMessage(chatMessage.getOriMsg(), message);
    }

    /**
     * This opens the first bot menu item whose type is "menu_open_imagemap" and returns true.
     * Items missing type, label or data are skipped. botMenuArray must be non-null here.
     */
    private boolean checkOpenImageMapMenu() {
        boolean check = false;
        for (int i = 0; i < botMenuArray.length(); i++) {
            try {

                JSONObject item = botMenuArray.getJSONObject(i);
                String btnType = item.getString("type");
                String buttonLabel = item.getString("label");
                if (btnType.equals("menu_open_imagemap")) {
                    String data = item.getString("data");
                    initBotMenu();
                    onReplyClick(btnType, data, buttonLabel);
                    check = true;
                    break;
                }
            } catch (java.lang.Exception e) {

            }
        }

        return check;
    }

    /**
     * The room is looked up by account name but created by contact id.
     */
    private ChatRoom getOrCreateChatroom() {
        ChatRoom chatRoom = dbManager.getChatRoomByAccountName(contact.getAccountName());
        if (chatRoom == null) {
            // retry until the new room can be read back
            do {
                long rid = dbManager.createNewChatRoom(contact.getId());
                chatRoom = dbManager.getChatRoomByID(rid);
            } while (chatRoom == null);
        }
        return chatRoom;
    }

    /**
     * Only a response with status 1 changes the menu. Each failure re-sends the same request with
     * this same listener.
     */
    private void getBotMenu() {
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                try {
                    JSONObject jsonObject = (JSONObject) data;
                    Log.d(TAG, jsonObject.toString());
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        JSONArray menuArray = jsonObject.getJSONArray("actions");
                        // This must be read before botMenuArray is overwritten. It is true only
                        // for the first menu received, and that is the only time an image-map item
                        // opens automatically.
                        boolean loadData = botMenuArray == null;

                        // A menu equal to the current one leaves the UI untouched.
                        if(botMenuArray != null && botMenuArray.equals(menuArray)){
                            return;
                        }
                        botMenuArray = menuArray;
                        // The menu is cached per bot account, even when it is empty.
                        DataManager.getInstance().setBotMenu(contact.getAccountName(), menuArray);
                        // An empty or missing menu hides the bot menu button.
                        if (botMenuArray == null || botMenuArray.length() == 0) {
                            botMenuBtn.setVisibility(View.GONE);
                            return;
                        }
                        botMenuBtn.setVisibility(View.VISIBLE);

                        if(loadData) {
                            if (checkOpenImageMapMenu()) {
                                return;
                            }
                        }
                        // An open bot menu is rebuilt so it shows the new items.
                        if (botMenuFrame.getVisibility() == View.VISIBLE || showBotMenu) {
                            initBotMenu();
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                AccountManager.getInstance().getBotMenu(this, PreferenceUtil.getInstance().getAccountId(account),
                        PreferenceUtil.getInstance().getToken(account), contact.getBotAccountID());
            }
        };
        AccountManager.getInstance().getBotMenu(listener, PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), contact.getBotAccountID());
    }


    @Override
    protected void initEvent() {
        super.initEvent();

        if (favoriteLayout != null) {
            favoriteLayout.setOnClickListener(this);
        }
        if (muteLayout != null) {
            muteLayout.setOnClickListener(this);
        }
        if (blockLayout != null) {
            blockLayout.setOnClickListener(this);
        }
        if (chatGalleryLayout != null) {
            chatGalleryLayout.setOnClickListener(this);
        }
        if (addMemberLayout != null) {
            addMemberLayout.setOnClickListener(this);
        }
        if (addMemberLayout != null) {
            addMemberLayout.setOnClickListener(this);
        }
        if (settingLayout != null) {
            settingLayout.setOnClickListener(this);
        }
        if (deleteLayout != null) {
            deleteLayout.setOnClickListener(this);
        }
        if (searchLayout != null) {
            searchLayout.setOnClickListener(this);
        }
        if (btnRtcCall != null) {
            btnRtcCall.setOnClickListener(this);
        }
        if (btnPostDisplay != null) {
            btnPostDisplay.setOnClickListener(this);
        }
        btnAdd.setOnClickListener(this);
        btnBlock.setOnClickListener(this);

        moreButton.setOnClickListener(this);
        messageList.setOnItemClickListener(this);
        messageList.setOnScrollListener(this);
        adapter.setOnMediaClick(this);
        textNewMessageCount.setOnClickListener(this);
        if (btnUnBlock != null) {
            btnUnBlock.setOnClickListener(this);
        }
        btnScrollToBottom.setOnClickListener(this);
        if (botMenuBtn != null) {
            botMenuBtn.setOnClickListener(this);

        }
        if (btnChat != null) {
            btnChat.setOnClickListener(this);
        }
        if (btnMenu1 != null) {
            btnMenu1.setOnClickListener(this);
        }
        if (btnMenu2 != null) {
            btnMenu2.setOnClickListener(this);
        }
        if (btnMenu3 != null) {
            btnMenu3.setOnClickListener(this);
        }
        if (audioCallImgBtn != null) {
            audioCallImgBtn.setOnClickListener(this);
        }
        if (videoCallImgBtn != null) {
            videoCallImgBtn.setOnClickListener(this);
        }
        if (audioCallLayout != null) {
            audioCallLayout.setOnClickListener(this);
        }
        if (videoCallLayout != null) {
            videoCallLayout.setOnClickListener(this);
        }
        if (frameIllegalAlert != null) {
            frameIllegalAlert.setOnClickListener(this);
        }
    }

    @Override
    protected void handleScrollBar() {
        if(fAtLastMessage) {
            refresh();
        }
        else {
            refreshNoScroll();
        }
    }

    public void setHeader() {
        // Posting to the main looper lets this be called from any thread.
        new Handler(getMainLooper()).post(() -> {
            String title = contact.getNameForDisplay();
            // The deleted-account suffix takes precedence over the "#secretbase_" title.
            if (contact.isDelete()) {
                title = title + "(" + getString(R.string.delete_account_deleted) + ")";
            } else if (contact.getAccountName().startsWith("#secretbase_")) {
                title = getString(R.string.secret_base_title);
            }
            textTitle.setText(title);
            findViewById(R.id.toolbar_official_img).setVisibility(checkShowOfficialImg() ? View.VISIBLE : View.GONE);
        });
    }

    private boolean checkShowOfficialImg() {
        // The official badge shows for bot accounts and the "letstalk.service" account, and never
        // when there is no contact.
        if (contact == null)
            return false;
        if (contact.isBotAccount() || contact.getAccountName().equals("letstalk.service"))
            return true;
        return false;
    }

}
