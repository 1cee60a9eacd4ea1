package com.cymevia.securecomm.ui2.view;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui2.view.adapter.ChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.util.ArrayList;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener{
    private static final String TAG;

    private ChatMessageAdapter adapter;

    private Contact contact;
    private SecureCommDBManager dbManager;
    private Context mContext;
    private Handler mHandler;
    private boolean hasUnsended = false;

    private ImageView imageMap;
    private String imageMapData = "";
    private JSONObject imageMapObject = null;
    private JSONArray botMenuArray;

    public class AddFriendOnClickListener implements View.OnClickListener{
        Contact contact;
        AddFriendOnClickListener(Contact contact){
            this.contact = contact;
        }

        public void onClick(View view) {
            // The progress dialog is shown before the friend request is made.
            showProgressDialog();
            modifyContact(contact);
        }
    }

    public void showContactCard(Contact contact) {
        // One's own account gets the reduced dialog. Friends get the bot or the full dialog, and
        // non-friends get the add-friend dialog.
        if(contact.getAccountName().equals(account)){
            showOwnContactDialog(contact);
        }else if(contact.isFriend()){
            if(contact.isBotAccount()){
                FunctionViewUtil.getInstance().showBotContactFunctionDialog(
                        this,
                        contact,
                        v -> {
                            // The favorite flag is saved to the database and to the GlobalData
                            // contact cache before the icon is redrawn, so the two stay in step.
                            contact.setFavorite(!contact.getFavorite());
                            SecureCommDBManager.getInstance(account).updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);
                            if(v instanceof ImageView){
                                ((ImageView)v).setImageResource(contact.getFavorite()? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                            }
                        },
                        v -> goSettingActivity(contact),
                        v -> goChatRoom(contact, getOrCreateChatroom(contact), true),
                        v -> shareContact(contact),
                        false,
                        account
                );
            }else{
                ArrayList tagList = SecureCommDBManager.getInstance(account).getTagList(contact);
                FunctionViewUtil.getInstance().showContactFunctionDialog(
                        this,
                        contact,
                        tagList,
                        v -> goContactThumbDetailView(contact),
                        v -> goTagActivity(contact),
                        v -> shareContact(contact),
                        v -> {
                            contact.setFavorite(!contact.getFavorite());
                            SecureCommDBManager.getInstance(account).updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);
                            if(v instanceof ImageView){
                                ((ImageView)v).setImageResource(contact.getFavorite()? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                            }
                        },
                        v -> goSettingActivity(contact),
                        v -> {
                            // Chat needs a key unless the contact is a bot. Both call buttons need
                            // a key regardless.
                            if(contact.haveKey() || contact.isBotAccount()){
                                goChatRoom(contact, getOrCreateChatroom(contact), true);
                            }else{
                                showNoKeyDialog();
                            }
                        },
                        v -> {
                            if(contact.haveKey()){
                                goFreeCallActivity(contact, false);
                            }else{
                                showNoKeyDialog();
                            }
                        },
                        v -> {
                            if(contact.haveKey()){
                                goFreeCallActivity(contact, true);
                            }else{
                                showNoKeyDialog();
                            }
                        },
                        contact.getAccountName().equals(account),
                        account
                );
            }
        }else{
            FunctionViewUtil.getInstance().showContactNotFriendFunctionDialog(
                    this,
                    contact,
                    new DefaultChatRoomActivity.AddFriendOnClickListener(contact),
                    v -> goContactThumbDetailView(contact),
                    account
            );
        }
    }

    private void goSettingActivity(Contact contact) {
        ChatRoom chatRoom = getOrCreateChatroom(contact);
        Intent goSetting = new Intent(this, ChatroomSettingActivity.class);
        // The room data carries a "c" prefix for a contact and "g" for a group, before the account
        // name or group id. Request code 21 is shared by both overloads.
        goSetting.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        goSetting.putExtra("EXTRA_CHAT_ROOM_ID", chatRoom.getId());
        // The secret-base check ignores case.
        if(contact.getAccountName().toLowerCase().startsWith("#secretbase_")){
            goSetting.putExtra("PARAM_SECRET_BASE", true);
        }
        goActivityForResult(goSetting, 21);

        FunctionViewUtil.getInstance().hideDialog();
    }

    private void goSettingActivity(GroupInfo groupInfo) {
        Intent goSetting = new Intent(this, ChatroomSettingActivity.class);
        goSetting.putExtra("PARAM_ROOM_DATA", "g" + groupInfo.getId());
        goActivityForResult(goSetting, 21);

        FunctionViewUtil.getInstance().hideDialog();
    }

    private void shareContact(Contact contact) {
        String content = MqttMessageUtil.createContactInfoMessage(contact.getAccountName());
        Intent forwardIntent = new Intent(this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ShareContact);
        bundle.putString("PARAM_MESSAGE", content);
        forwardIntent.putExtras(bundle);
        goActivity(forwardIntent);

        FunctionViewUtil.getInstance().hideDialog();
    }

    private void goTagActivity(Object data) {
        Intent goTag = new Intent(this, TagsCheckActivity.class);
        Bundle bundle = new Bundle();
        // Any other data type starts the activity with an empty bundle.
        if(data instanceof Contact){
            bundle.putBoolean("PARAM_TAG_IS_GROUP", false);
            bundle.putParcelable("PARAM_TAG_CONTACT", (Contact)data);
        }
        else if(data instanceof GroupInfo){
            // When group tags are disabled this returns before the dialog is hidden, so the dialog
            // stays open.
            if (!ConstantUtil.ENABLE_TAG_GROUP) return;
            bundle.putBoolean("PARAM_TAG_IS_GROUP", true);
            bundle.putParcelable("PARAM_TAG_GROUP", (GroupInfo)data);
        }
        goTag.putExtras(bundle);
        goActivity(goTag);

        FunctionViewUtil.getInstance().hideDialog();
    }

    private void showOwnContactDialog(Contact contact){
        // Only the detail view action is set for one's own card. The others are passed as null.
        FunctionViewUtil.getInstance().showContactFunctionDialog(
                this,
                contact,
                new ArrayList<>(),
                v -> goContactThumbDetailView(contact),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                contact.getAccountName().equals(account),
                account
        );
    }

    private void showNoKeyDialog(){
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(getString(R.string.no_key_friend))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    private void showNotFound(){
        new AlertDialog.Builder(mContext)
                .setTitle("")
                .setMessage(getString(R.string.msg_not_found))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    private void shareContent(String content){
        // The content arrives Base64-encoded and is shared as decoded plain text.
        String base64 = SecureKeyUtil.getInstance().decodeBase64(content);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.item_share_link));
        sendIntent.putExtra(Intent.EXTRA_TEXT, base64);
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.item_share_link)));
    }

    private ChatRoom getOrCreateChatroom(Contact contact){
        ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
        if (chatRoom == null) {
            // The loop exits only once a room can be read back by the id that creation returned.
            while (true) {
                long chatRoomId = SecureCommDBManager.getInstance(account)
                        .createNewChatRoom(Long.valueOf(contact.getId()));
                chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(chatRoomId);
                if (chatRoom != null) break;
            }
        }
        return chatRoom;
    }

    private Contact getOrCreateContact(String accountName, String displayName){
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);
        if(contact == null){
            contact = SecureCommDBManager.getInstance(account).addContact(accountName,
                    displayName,
                    "",
                    0L,
                    false,
                    false);
            if(!accountName.equals(accountName)){
                MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
            }

        }
        return contact;
    }

    private void showImageMapMenu(String data){
        // Tapping the menu entry whose map is already loaded only toggles it. New data hides the
        // map first, loads it, then calls showImageMap(false), which shows it because it is now
        // hidden.
        if(imageMapData.equals(data)){
            showImageMap(false);
        }else{
            showImageMap(true);
            //LOAD - update image map in the first place
            String content = SecureKeyUtil.getInstance().decodeBase64(data);
            try{
                JSONObject json = new JSONObject(content);
                String imageUrl = json.getString("imageUrl");
                JSONObject baseSize = json.getJSONObject("baseSize");
                int width = baseSize.getInt("width");
                int height = baseSize.getInt("height");
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int imageWidth = metrics.widthPixels;
                // The map is scaled to the full screen width and keeps the base aspect ratio. For
                // example, a base of 1040x520 on a 1080 px wide screen gives a scale of about
                // 1.038 and a height of 540.
                float scaleRadio = (float) imageWidth / (float) width;
                int newHeight = Math.round((float) height * scaleRadio);

                if(imageMap != null) {
                    imageMap.getLayoutParams().height = newHeight;
                    Tools.displayImageFromUrl(this, imageMap, imageUrl);
                    // The loaded data is recorded only after the view is updated. A JSON failure
                    // leaves the old map data in place, so the same data can be tried again later.
                    imageMapData = data;
                    imageMapObject = json;

                    //SHOW - set image map shown in the end
                    showImageMap(false);
                }
            }catch(Exception ex ){}
        }
    }

    private void showImageMap(boolean display){
        if(imageMap != null){
            // The flag does not mean "show": true always hides. False toggles, hiding a visible
            // map and showing a hidden one. The arrow highlight on the menu buttons follows the
            // visibility.
            if (display || imageMap.getVisibility() == View.VISIBLE) {
                imageMap.setVisibility(View.GONE);
                clearBtnArrow();
            } else {
                imageMap.setVisibility(View.VISIBLE);
                drawBtnArrow();
                // Auto-scroll only if the list was already showing its last row.
                // getLastVisiblePosition() is -1 before the list is laid out, so an empty or
                // unmeasured list is skipped. The 10 ms post lets the list lay out again with the
                // image map visible before it jumps to the end.
                if(messageList.getLastVisiblePosition() != -1 && messageList.getLastVisiblePosition() == messageList.getAdapter().getCount() - 1){
                    mHandler.postDelayed(() -> {
                        messageList.setSelection(messageList.getAdapter().getCount() - 1);
                    }, 10);
                }
            }
        }
        updateChatWallpaper(true);
    }

    private void clearBtnArrow(){
        btnMenu1.setBackgroundResource(R.drawable.bot_menu_button_selector);
        btnMenu2.setBackgroundResource(R.drawable.bot_menu_button_selector);
        btnMenu3.setBackgroundResource(R.drawable.bot_menu_button_selector);
    }
    private void drawBtnArrow(){
        // Only the first three menu entries have buttons. The first entry that opens the current
        // map wins. A malformed entry is skipped by the catch and does not stop the loop.
        for (int i = 0; i < botMenuArray.length(); i++) {
            try {
                JSONObject menuItem = botMenuArray.getJSONObject(i);
                if (menuItem.getString("type").equals("menu_open_imagemap") && menuItem.getString("data").equals(imageMapData)) {
                    switch (i) {
                        case 0:
                            btnMenu1.setBackgroundResource(R.drawable.bot_menu_button_selector2);
                            break;
                        case 1:
                            btnMenu2.setBackgroundResource(R.drawable.bot_menu_button_selector2);
                            break;
                        case 2:
                            btnMenu3.setBackgroundResource(R.drawable.bot_menu_button_selector2);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            } catch (Exception ex) {}
        }
    }

    @Override
    public void onUrlPreviewClick(String url) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        customStartActivity(sendIntent);
    }

    @Override
    public void onUnsendClick(Object object) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(imgClose.getWindowToken(), 0);
        // The menu is reset to normal unless a delete, forward or quote selection is in progress.
        // That keeps a multi-select or quote in progress.
        if(currentState != MenuState.DeleteMenu &&
                currentState != MenuState.ForwardMenu &&
                currentState != MenuState.QuoteMenu){
            showMenu(MenuState.Normal);
        }

        ChatMessage data;
        // The argument must be either a ChatMessageHolder or a ChatMessage.
        if (object instanceof ChatMessageHolder) {
            data = ((ChatMessageHolder) object).message;
        } else{
            data = (ChatMessage) object;
        }
        ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
        list.add(data);

        // Unsend proceeds only when enableDeleteForEveryone accepts this single message.
        if(enableDeleteForEveryone(list)){
            unsendMessage(data);
        }
    }

    @Override
    public void onGoToCheckClick() {
        if(Tools.isSubAccount(account)){
            new AlertDialog.Builder(this).setTitle("")
                    .setMessage("使用主帳號才能領取點數喔！")
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .show();
        }else{
            String token = PreferenceUtil.getInstance().getMarketingJWT(account);
            // With no stored marketing token the tap does nothing.
            if(token.isEmpty()) return;

            Intent intent = new Intent();
            // The point screen is opened by the caller. This activity returns the action as its
            // result and finishes.
            intent.setAction("ACTION_GOTO_MYPOINT");
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onMapClick(Object data) {
        ChatMessage message;
        if (data instanceof ChatMessageHolder) {
            message = ((ChatMessageHolder) data).message;
        } else{
            message = (ChatMessage) data;
        }
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        if(msgContentBean.getLocationInfo() != null){
            String geoUri = String.format("geo:%f,%f?q=%s", msgContentBean.getLocationInfo().latitude, msgContentBean.getLocationInfo().longitude, msgContentBean.getMsg());
            Log.d(TAG, geoUri);
            Uri gmmIntentUri = Uri.parse(geoUri);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // The map intent is limited to Google Maps. If that app cannot resolve it, the tap
            // does nothing.
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                super.startActivity(mapIntent);
            }
        }
    }

    private void unsendMessage(ChatMessage data) {
        if(data == null) return;
        Log.writeEventLogToFireBase(Log.k_1v1_delete_quick_unsent, null, this);
        Tools.setMarketingMissionLog(10L, account);
        ChatMessage quoteEditMessage = null;
        String content = "";
        int cursorPosition = 0;
        // Only text messages (type 0) are put back into the editor after unsending. Any draft is
        // appended after a blank line, and the cursor stays at the end of the restored text. For
        // example, "hi" with draft "ok" gives "hi\n\nok" with the cursor at 2.
        if(data.getMsgType() == 0){
            MsgContentBean msgContentBean = new MsgContentBean(data.getMsg(), data.getMsgType());
            // The quoted message is restored only when a quote is not already being composed. That
            // keeps the current quote from being replaced.
            if(msgContentBean.isQuoteMsg() && msgContentBean.getQuoteGlobalId() > 0 && currentState != MenuState.QuoteMenu){
                quoteEditMessage = dbManager.getMessageByGlobalId(msgContentBean.getQuoteGlobalId(), true);
            }
            content = msgContentBean.getMsg();
            cursorPosition = msgContentBean.getMsg().length();
            String editMsg = editMessage.getText().toString();
            if(!editMsg.isEmpty()){
                content = msgContentBean.getMsg() + "\n\n" + editMsg;
            }
        }

        ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
        list.add(data);
        // In a secret base the delete is not published to others. The message is only removed
        // locally.
        if(!isSecretBase){
            publishDeleteMessage(list);
        }
        dbManager.deleteMessage(list);

        ArrayList<ChatMessage> lastestList = new ArrayList<ChatMessage>();
        // The newest 25 messages are reloaded so the room's last-message id and time point at the
        // last of them. An empty room gets -1 for both.
        dbManager.getMessages(contact, 0, 25, lastestList);
        updateDisplayCount(lastestList.size(), false, true);
        if(lastestList.size() > 0){
            dbManager.updateChatRoomLastMessage(dbManager.getChatRoomIdByAccountName(contact.getAccountName()),
                    lastestList.get(lastestList.size() - 1 ).getId(),
                    lastestList.get(lastestList.size() - 1).getServerTime());
        }else{
            dbManager.updateChatRoomLastMessage(dbManager.getChatRoomIdByAccountName(contact.getAccountName()), -1L, -1L);
        }

        //刪除後一切重置
        adapter.showCheckBox(false);
        showMenu(MenuState.Normal);
        refreshNoScroll();
        String finalContent = content;
        int finalCursorPosition = cursorPosition;
        ChatMessage finalQuoteEditMessage = quoteEditMessage;
        // Editor and toast updates go through the UI thread, whichever thread calls this method.
        runOnUiThread(() ->{
            if(!finalContent.isEmpty()){
                editMessage.setText(finalContent);
                editMessage.setSelection(finalCursorPosition);
                // The quote is re-attached only on the first unsend in this activity. Later
                // unsends restore the text alone.
                if(!hasUnsended){
                    if(finalQuoteEditMessage != null)
                        onQuoteClick(finalQuoteEditMessage);
                    hasUnsended = true;
                }
            }

            showToast(getString(R.string.text_unsent_success));
        });
    }

    @Override
    public void onMediaClick(Object data, boolean isPin) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(imgClose.getWindowToken(), 0);
        if(currentState != MenuState.DeleteMenu &&
                currentState != MenuState.ForwardMenu){
            showMenu(MenuState.Normal);
        }

        ChatMessage message;
        if (data instanceof ChatMessageHolder) {
            message = ((ChatMessageHolder) data).message;
        } else{
            message = (ChatMessage) data;
        }

        // Text handling runs for every clicked message before the per-type dispatch below.
        handleMsgTypeMsg(message, isPin);

        switch (message.getMsgType()){
            case 1:
                // Type 1 opens the card of this room's contact, not anything taken from the
                // message content.
                adapter.showContactCard(contact);
                break;
            case 2:
                handleMsgTypeImage(message);
                break;
            case 6:
                handleMsgTypeVideo(message);
                break;
            case 8:
                handleMsgTypeFile(message);
                break;
            case 33:
                handleMsgTypeSticker(message);
                break;
            case 34:
                handleMsgTypeContactInfo(message);
                break;
            case 700:
            case 701:
            case 702:
                handleMsgTypeNewPost(message);
                break;
            case 900:
            case 901:
            case 902:
            case 903:
            case 904:
                handleMsgTypeKanban(message);
                break;
            case 906:
                handleMsgTypeShareKanbanCard(message);
                break;
            default:
                break;
        }

    }

    private void handleMsgTypeSticker(ChatMessage message){
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), 33);
        showSpecificStickerItem(msgContentBean.getProductId(), msgContentBean.getStickerId());
    }

    private void handleMsgTypeShareKanbanCard(ChatMessage message){
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        Intent goBoard = new Intent(this, KanbanCardEditActivity.class);
        goBoard.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, msgContentBean.getRoomId());
        goBoard.putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, msgContentBean.getKanbanId());
        goBoard.putExtra(KanbanCardEditActivity.PARAM_CARD_ID, msgContentBean.getCardId());
        goActivity(goBoard);
    }

    private void handleMsgTypeKanban(ChatMessage message){
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        String selfId = PreferenceUtil.getInstance().getAccountId(account);
        String contactUserId = contact.getUserId();
        // Kanban messages get their room id from the two user ids. Shared cards at 550 use the
        // room id carried in the message.
        String roomId = getRoomIdByUserId(selfId, contactUserId);

        Intent goBoard = new Intent(this, KanbanCardEditActivity.class);
        goBoard.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, roomId);
        goBoard.putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, msgContentBean.getKanbanId());
        goBoard.putExtra(KanbanCardEditActivity.PARAM_CARD_ID, msgContentBean.getCardId());
        goActivity(goBoard);
    }

    private void handleMsgTypeMsg(ChatMessage message, boolean isPin){
        runOnUiThread(() ->{
            if(message.getMsgType() == 0){
                if(!linkQueue(null, 0)){
                    // Bot chats do nothing further with text clicks.
                    if(contact.isBotAccount())return;

                    MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());

                    // For a quote that carries a global id, one's own message always scrolls to
                    // the quoted message. Someone else's scrolls only when clicked from the pin
                    // bar; otherwise it starts a quote reply.
                    if(msgContentBean.isQuoteMsg() && msgContentBean.getQuoteGlobalId() > 0){
                        if(!message.getOwner().equals(account)){
                            if(isPin){
                                scrollToPinMessage(msgContentBean.getQuoteGlobalId());
                            }else{
                                onQuoteClick(message);
                            }
                        }else{
                            scrollToPinMessage(msgContentBean.getQuoteGlobalId());
                        }
                    }else{
                        // A plain text message from the other side starts a quote reply. One's own
                        // plain messages do nothing.
                        if(!message.getOwner().equals(account)){
                            onQuoteClick(message);
                        }
                    }
                }
            }else{
                linkQueue(null, 2);
            }
        });
    }
}
