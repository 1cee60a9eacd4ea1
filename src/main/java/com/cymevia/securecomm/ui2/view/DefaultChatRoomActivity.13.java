package com.cymevia.securecomm.ui2.view;
import android.content.ClipData;
import android.os.Build;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.mqtt.handler.RedoHandler;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui2.view.adapter.ChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import java.io.File;
import java.util.ArrayList;
import org.eclipse.paho.client.mqttv3.MqttCallback;

/**
 * Chat room screen for a single contact. It builds a per-type long-press menu for each message and
 * runs the picked action.
 */
public class DefaultChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack,
        OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener,
        CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener {

    private Contact contact;
    private SecureCommDBManager dbManager;
    private ChatMessageAdapter adapter;
    private View menuView = null;

    private JsonParser jsonParser = new JsonParser();

    private void menuMsgTypeContactInfo(ContextMenu menu, ChatMessage chatMessage, View v, long messageOutDate) {
        // The "still sending or failed" status limit differs by type. It is below 1 for contact
        // info, sticker and default messages, below 2 for voice and file, and below 4 for video.
        // Video and file also count status 404.
        if (chatMessage.getStatus() < 1 && isSelfMessage(chatMessage)) { // 寄送中或是寄送失敗
            // 刪除
            menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.btn_delete);
            // 900000 ms is 15 × 60 × 1000, so Resend appears only once an unsent message is more
            // than 15 minutes past its transmit time.
            if ((SyncTimeUtil.getTime() - chatMessage.getTrTime()) > 900000L) // 失敗時間超過15分鐘
                menu.add(Menu.NONE, v.getId(), 1, R.string.btn_resent);
        } else {
            // Read-to-delete messages cannot be forwarded or given a reminder.
            if (!chatMessage.isReadToDeleteMsg()) {
                // 轉傳
                menu.add(Menu.NONE, v.getId(), 1, R.string.forward);
                // 提醒
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_reminder);
            }
            // 訊息已讀資訊
            menu.add(Menu.NONE, v.getId(), 3, R.string.item_read_info);
            // 刪除
            menu.add(Menu.NONE, v.getId(), 4, R.string.btn_delete);
        }
    }

    private void menuMsgTypeVoice(ContextMenu menu, ChatMessage chatMessage, View v, long messageOutDate) {
        if (chatMessage.getStatus() < 2 && isSelfMessage(chatMessage)) { // 寄送中或是寄送失敗
            // 刪除
            menu.add(Menu.NONE, v.getId(), 0, R.string.btn_delete);
            if ((SyncTimeUtil.getTime() - chatMessage.getTrTime()) > 900000L) // 失敗時間超過15分鐘
                menu.add(Menu.NONE, v.getId(), 1, R.string.btn_resent);
        } else {
            // Forward needs the message to be newer than messageOutDate. Saving still works after
            // that point if the file is already on disk.
            if (chatMessage.getTrTime() > messageOutDate) { // 訊息尚未過期
                if (!chatMessage.isReadToDeleteMsg())
                    // 轉傳
                    menu.add(Menu.NONE, v.getId(), 1, R.string.forward);
            }
            // 回覆
            if (chatMessage.getGlobalId() > 1)
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_reply);
            if (!chatMessage.isReadToDeleteMsg()) {
                // 提醒
                menu.add(Menu.NONE, v.getId(), 3, R.string.btn_reminder);

                // Only a message that is not read-to-delete can be saved. It must also have its
                // file locally or not yet be past messageOutDate.
                if (checkHaveFile(chatMessage) || chatMessage.getTrTime() > messageOutDate) // 檔案已存在，或是未過期，可另存新檔
                    menu.add(Menu.NONE, v.getId(), 4, R.string.safebox_save);
            }

            // 訊息已讀資訊
            menu.add(Menu.NONE, v.getId(), 4, R.string.item_read_info);
            // 刪除
            menu.add(Menu.NONE, v.getId(), 5, R.string.btn_delete);
        }
    }

    private void menuMsgTypeVideo(ContextMenu menu, ChatMessage chatMessage, View v, long messageOutDate) {
        // A video still in the downloading map never takes this branch, even when its status
        // qualifies. It gets the full menu below instead.
        if ((chatMessage.getStatus() == 404 || chatMessage.getStatus() < 4) &&
                !DataManager.getInstance().getDownloadingVideoMessage().containsKey(chatMessage.getId()) && // 非影片下載中
                isSelfMessage(chatMessage)) { // 寄送中或是寄送失敗

            menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.btn_delete);

            // For video, status 404 offers Resend at once, without the 15-minute wait. The file
            // branch has no such shortcut.
            if (chatMessage.getStatus() == 404 || (SyncTimeUtil.getTime() - chatMessage.getTrTime()) > 900000L) // 失敗時間超過15分鐘
                menu.add(Menu.NONE, v.getId(), 1, R.string.btn_resent);

        } else {
            if (chatMessage.getTrTime() > messageOutDate) { // 訊息尚未過期
                if (!chatMessage.isReadToDeleteMsg())
                    // 轉傳
                    menu.add(Menu.NONE, v.getId(), 1, R.string.forward);
            }

            // 回覆
            if (chatMessage.getGlobalId() > 1)
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_reply);
            if (!chatMessage.isReadToDeleteMsg()) {
                // 提醒
                menu.add(Menu.NONE, v.getId(), 3, R.string.btn_reminder);

                if (checkHaveFile(chatMessage) || chatMessage.getTrTime() > messageOutDate) { // 檔案已存在，或是未過期，可另存新檔
                    menu.add(Menu.NONE, v.getId(), 4, R.string.safebox_save);
                    // 貼文
                    menu.add(Menu.NONE, v.getId(), 5, R.string.text_add_to_post);
                    // 看板
                    if (!isSecretBase)
                        menu.add(Menu.NONE, v.getId(), 6, R.string.add_to_kanban);
                    // 另存行動
                    menu.add(Menu.NONE, v.getId(), 7, R.string.add_to_mobile);
                }
            }

            // 訊息已讀資訊
            menu.add(Menu.NONE, v.getId(), 8, R.string.item_read_info);
            // 選擇應用程式開啟影片
            menu.add(Menu.NONE, v.getId(), 9, R.string.btn_open_video_in);
            // 刪除
            menu.add(Menu.NONE, v.getId(), 10, R.string.btn_delete);
        }
    }

    private void menuMsgTypeFile(ContextMenu menu, ChatMessage chatMessage, View v, long messageOutDate) {
        if ((chatMessage.getStatus() == 404 || chatMessage.getStatus() < 2) &&
                !DataManager.getInstance().getDownloadingFileMessage().containsKey(chatMessage.getId()) && // 非檔案下載中
                isSelfMessage(chatMessage)) { // 寄送中或是寄送失敗

            menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.btn_delete);

            if ((SyncTimeUtil.getTime() - chatMessage.getTrTime()) > 900000L) // 失敗時間超過15分鐘
                menu.add(Menu.NONE, v.getId(), 1, R.string.btn_resent);

        } else {
            if (chatMessage.getTrTime() > messageOutDate) { // 訊息尚未過期
                if (!chatMessage.isReadToDeleteMsg())
                    // 轉傳
                    menu.add(Menu.NONE, v.getId(), 1, R.string.forward);
            }

            // 回覆
            if (chatMessage.getGlobalId() > 1)
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_reply);
            // For files, Reminder depends only on read-to-delete, not on expiry or a local copy.
            if (!chatMessage.isReadToDeleteMsg())
                // 提醒
                menu.add(Menu.NONE, v.getId(), 3, R.string.btn_reminder);
            if (!chatMessage.isReadToDeleteMsg() && (checkHaveFile(chatMessage) || chatMessage.getTrTime() > messageOutDate)) { // 檔案已存在，或是未過期，可另存新檔
                // 另存保險箱
                menu.add(Menu.NONE, v.getId(), 4, R.string.safebox_save);
                // 貼文
                menu.add(Menu.NONE, v.getId(), 5, R.string.text_add_to_post);
                // 看板
                if (!isSecretBase)
                    menu.add(Menu.NONE, v.getId(), 6, R.string.add_to_kanban);
                // 另存行動
                menu.add(Menu.NONE, v.getId(), 7, R.string.add_to_mobile);
            }

            // 訊息已讀資訊
            menu.add(Menu.NONE, v.getId(), 8, R.string.item_read_info);
            // 刪除
            menu.add(Menu.NONE, v.getId(), 9, R.string.btn_delete);
        }
    }

    private void menuMsgTypeSticker(ContextMenu menu, ChatMessage chatMessage, View v, long messageOutDate) {
        if (chatMessage.getStatus() < 1 && isSelfMessage(chatMessage)) { // 寄送中或是寄送失敗
            // 刪除
            menu.add(Menu.NONE, v.getId(), 1, R.string.btn_delete);
            if ((SyncTimeUtil.getTime() - chatMessage.getTrTime()) > 900000L) // 失敗時間超過15分鐘
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_resent);
        } else {
            // 回覆
            if (chatMessage.getGlobalId() > 1)
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_reply);
            // 訊息已讀資訊
            menu.add(Menu.NONE, v.getId(), 3, R.string.item_read_info);
            // 刪除
            menu.add(Menu.NONE, v.getId(), 4, R.string.btn_delete);
        }
    }

    private void menuMsgTypeDefault(ContextMenu menu, ChatMessage chatMessage, View v, long messageOutDate) {
        if (chatMessage.getStatus() < 1 && isSelfMessage(chatMessage)) { // 寄送中或是寄送失敗
            // 拷貝
            menu.add(Menu.NONE, v.getId(), 0, R.string.btn_copy);
            // 刪除
            menu.add(Menu.NONE, v.getId(), 1, R.string.btn_delete);
            // A blocked contact is never offered Resend, however old the failed message is.
            if (!contact.getBlock() && ((SyncTimeUtil.getTime() - chatMessage.getTrTime()) > 900000L)) // 失敗時間超過15分鐘
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_resent);
        } else {
            menu.add(Menu.NONE, v.getId(), 0, R.string.btn_copy);

            // Blocked contacts and bot accounts get no forward, reply, pin or edit items.
            if (!contact.getBlock() && !contact.isBotAccount()) {
                // 轉傳
                menu.add(Menu.NONE, v.getId(), 2, R.string.forward);
                // 回覆
                menu.add(Menu.NONE, v.getId(), 3, R.string.btn_reply);
                // 置頂
                if (!chatMessage.isReadToDeleteMsg() && chatMessage.getGlobalId() != -1) {
                    menu.add(Menu.NONE, v.getId(), 4, R.string.btn_pin_to_top);
                    if (chatMessage.getOwner().equals(account)) {
                        ArrayList<ChatMessage> messages = new ArrayList<>();
                        messages.add(chatMessage);
                        if (enableDeleteForEveryone(messages)) {
                            MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
                            if (msgContentBean.getForwardFrom().isEmpty() && chatMessage.getFromDevice() != 3 && msgContentBean.getLocationInfo() == null)
                                menu.add(Menu.NONE, v.getId(), 5, R.string.btn_edit);
                        }
                    }
                } else if (chatMessage.getOwner().equals(account)) {
                    ArrayList<ChatMessage> messages = new ArrayList<>();
                    messages.add(chatMessage);
                    if (enableDeleteForEveryone(messages)) {
                        MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
                        if (msgContentBean.getForwardFrom().isEmpty() && chatMessage.getFromDevice() != 3 && msgContentBean.getLocationInfo() == null)
                            menu.add(Menu.NONE, v.getId(), 4, R.string.btn_edit);
                    }
                }
            }
            // 提醒
            if (!chatMessage.isReadToDeleteMsg() && !contact.isBotAccount()) {
                menu.add(Menu.NONE, v.getId(), 6, R.string.btn_reminder);
                // 保險箱
                menu.add(Menu.NONE, v.getId(), 7, R.string.safebox_save);
            }

            // 貼文
            if (!chatMessage.isReadToDeleteMsg() && !contact.isBotAccount() && chatMessage.getMsgType() == 0) {
                menu.add(Menu.NONE, v.getId(), 8, R.string.text_add_to_post);
                // 看板
                if (!isSecretBase)
                    menu.add(Menu.NONE, v.getId(), 9, R.string.add_to_kanban);
            }

            // Bot conversations have no read info, but Delete is always present.
            if (!contact.isBotAccount())
                // 訊息已讀資訊
                menu.add(Menu.NONE, v.getId(), 10, R.string.item_read_info);

            // 刪除
            menu.add(Menu.NONE, v.getId(), 11, R.string.btn_delete);
        }
    }

    /**
     * Only image (2), file (8) and video (6) messages can have a local file. Any other type, or a
     * null or empty path, gives false. A path that no longer exists on disk also gives false.
     */
    private boolean checkHaveFile(ChatMessage chatMessage) {
        MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
        if (chatMessage.getMsgType() == 2) {
            if (msgContentBean.getImage_path() != null && !msgContentBean.getImage_path().isEmpty()) {
                return new File(msgContentBean.getImage_path()).exists();
            }
        } else if (chatMessage.getMsgType() == 8) {
            if (msgContentBean.getFile_path() != null && !msgContentBean.getFile_path().isEmpty()) {
                return new File(msgContentBean.getFile_path()).exists();
            }
        } else if (chatMessage.getMsgType() == 6) {
            if (msgContentBean.getVideo_path() != null && !msgContentBean.getVideo_path().isEmpty()) {
                return new File(msgContentBean.getVideo_path()).exists();
            }
        }

        return false;
    }

    private boolean isSelfMessage(ChatMessage chatMessage) {
        // Only a message sent from this device counts as self. Both the owner must be this account
        // and from_uuid must equal this device's stored UUID. A message the same account sent from
        // another device gets the normal menu, not the delete/resend one.
        return chatMessage.getOwner().equals(account) && chatMessage.getFrom_uuid().equals(PreferenceUtil.getInstance().getUUID(account));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // With no source view recorded, there is no message to act on, so the click goes straight
        // to the default handling.
        if (menuView == null)
            return super.onContextItemSelected(item);

        // The pressed row's view carries its ChatMessage as its tag.
        ChatMessage tag = (ChatMessage) menuView.getTag();
        android.content.Context context = DefaultChatRoomActivity.this;
        // Items are matched by their visible title, because every item is added with the same
        // itemId (the view id). Two menu strings with the same text in any locale would send both
        // to the first matching branch below.
        if (item.getTitle().equals(getString(R.string.btn_copy))) { // 複製文字
            ClipData clip = ClipData.newPlainText("message", getCopyString(tag.getMsg()));
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }
        } else if (item.getTitle().equals(getString(R.string.btn_delete))) {// 刪除訊息
            // Delete opens multi-select in Delete mode with the pressed message preselected, so
            // more messages can be added before confirming.
            adapter.showCheckBox(true);
            adapter.setSelectType(ChatMessageAdapter.SelectType.Delete);
            onDeleteCheckBox();
            adapter.addSelectMessage(tag);
            onCheckChange(adapter.getSelectedMessage().size());
            adapter.notifyDataSetChanged();
        } else if (item.getTitle().equals(getString(R.string.btn_resent))) { // 重新寄送
            // The transmit time is reset to now and saved before the resend starts. This restarts
            // the 15-minute window that decides whether Resend is offered again.
            long time = SyncTimeUtil.getTime();
            tag.setTrTime(time);
            dbManager.updateMessageTrTimeById(tag.getId(), time);
            SecureCommApplication mSecureCommApplication = (SecureCommApplication) getApplication();
            RedoHandler.getInstance(account).resentUnsentMessages(false);

            ArrayList<ChatMessage> chatMessages = new ArrayList<>();
            // Reload the room's messages and use the last loaded one as the room's last message.
            // When the load is empty, the last message is cleared with -1 values.
            dbManager.getMessages(contact, 0, 25, chatMessages);
            updateDisplayCount(chatMessages.size(), false, true);
            if (chatMessages.size() > 0) {
                dbManager.updateChatRoomLastMessageIfNewer(dbManager.getChatRoomIdByAccountName(contact.getAccountName()),
                        chatMessages.get(chatMessages.size() - 1).getId(),
                        chatMessages.get(chatMessages.size() - 1).getServerTime(),
                        chatMessages.get(chatMessages.size() - 1).getTrTime());

            } else {
                dbManager.updateChatRoomLastMessage(dbManager.getChatRoomIdByAccountName(contact.getAccountName()), -1L, -1L);
            }
            refreshNoScroll();
        } else if (item.getTitle().equals(getString(R.string.forward))) { // 訊息轉發
            onForwardClick(tag);
        } else if (item.getTitle().equals(getString(R.string.btn_reply))) { // 訊息回覆
            onQuoteClick(tag);
        } else if (item.getTitle().equals(getString(R.string.btn_edit))) { // 訊息編輯
            onEditClick(tag);
        } else if (item.getTitle().equals(getString(R.string.btn_pin_to_top))) { // 置頂
            onPinClick(tag);
        } else if (item.getTitle().equals(getString(R.string.btn_reminder))) { // 提醒
            showReminderBottomSheet(tag, contact.getAccountName());
        } else if (item.getTitle().equals(getString(R.string.safebox_save))) { // 另存保險箱
            onSafeBoxClick(tag);
        } else if (item.getTitle().equals(getString(R.string.add_to_mobile))) { // 另存行動
            onSafeToMobile(tag);
        } else if (item.getTitle().equals(getString(R.string.item_read_info))) { // 訊息已讀／未讀
            onMediaDoubleClick(tag);
        } else if (item.getTitle().equals(getString(R.string.text_add_to_post))) { // 貼文
            onAddToPostClick(tag);
        } else if (item.getTitle().equals(getString(R.string.add_to_kanban))) {  // 新增至看板
            onAddToKanbanClick(tag);
        } else if (item.getTitle().equals(getString(R.string.btn_open_video_in))) {  // 以選擇應用程式開啟影片
            VideoDownloader.playVideoMsgSelectApp(tag, this);
        }

        return super.onContextItemSelected(item);
    }

    private CharSequence getCopyString(String msg) {
        try {
            // Non-JSON input, or JSON that is not an object, also lands in the catch. It is
            // recorded and the raw text is copied unchanged.
            JsonObject jsonObject = jsonParser.parse(msg).getAsJsonObject();
            // When "msg" is missing, this call throws and the catch returns the raw string. So the
            // has("msg") test below never sees a false case.
            String result = jsonObject.get("msg").getAsString();

            if (jsonObject.has("parse_mode") && jsonObject.get("parse_mode").getAsString().equals("HTML")) {

                // HTML bodies are reduced to plain text before copying. API 24 and later take the
                // flagged overload; older versions use the single-argument one.
                if (Build.VERSION.SDK_INT >= 24) {
                    return Html.fromHtml(result, Html.FROM_HTML_MODE_COMPACT).toString();
                } else
                    return Html.fromHtml(result).toString();
            }

            if (jsonObject.has("msg"))
                return jsonObject.get("msg").getAsString();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return msg;
    }

    /**
     * Enters multi-select forward mode with the pressed message already selected. The select type
     * is set before onForwardCheckBox, and the count is reported before the list redraws.
     */
    public void onForwardClick(Object quoteEditMessage) {    // 按下forward按鈕
        quickChatLayout.setVisibility(View.GONE);

        ChatMessage selectMessage = ((ChatMessage) quoteEditMessage);

        adapter.showCheckBox(true);
        adapter.setSelectType(ChatMessageAdapter.SelectType.Forward);

        onForwardCheckBox();

        adapter.addSelectMessage(selectMessage);

        onCheckChange(adapter.getSelectedMessage().size());
        adapter.notifyDataSetChanged();


    }

    // 新增至看板
    private void onAddToKanbanClick(ChatMessage message) {
        String accountName = contact.getAccountName();
        String roomId = getRoomIdByUserId(PreferenceUtil.getInstance().getAccountId(account), contact.getUserId());
        switch (message.getMsgType()) {
            case 0: // 純訊息
                goKanBanAndCreateCard(message);
                break;
            case 2: // 圖片
            case 6: // 影片
            case 8: // 檔案
                // Media already on disk goes straight to the board. Otherwise it is downloaded
                // first. Types other than 0, 2, 6 and 8 do nothing.
                if (checkHaveFile(message))
                    goKanBanAndCreateCard(message);
                else
                    downloadAndAddToKanban(message);
                break;
            default:
        }
    }

    // 新增至貼文
    private void onAddToPostClick(ChatMessage message) {
        String accountName = contact.getAccountName();
        String roomId = getRoomIdByUserId(PreferenceUtil.getInstance().getAccountId(account), contact.getUserId());
        switch (message.getMsgType()) {
            case 0: // 純訊息
                addToPost(message, accountName, roomId);
                break;
            case 2: // 圖片
            case 6: // 影片
            case 8: // 檔案
                // Media already on disk is posted at once. Otherwise it is downloaded first. Types
                // other than 0, 2, 6 and 8 do nothing.
                if (checkHaveFile(message))
                    addToPost(message, accountName, roomId);
                else
                    downloadAndAddToPost(message, accountName, roomId);
                break;
            default:
        }
    }

    // 下載及加入看板
    private void downloadAndAddToKanban(ChatMessage message) {
        // The progress dialog cannot be cancelled. Each download path hides it on success before
        // opening the board, and on failure.
        showNonCancelableProgress(); // 連線開始
        if (message.getMsgType() == 2) { // 圖片

            JsonObject msgBean = new com.google.gson.JsonParser().parse(message.getMsg()).getAsJsonObject();
            // A non-empty original_image_url is fetched by URL from S3. Otherwise the thumbnail is
            // fetched by its image_key.
            if (msgBean.has("original_image_url") && !msgBean.get("original_image_url").getAsString().isEmpty()) { // 原始圖片

                FileManager.getInstance().downloadFileFromS3(new AccountManager.OnResponseListener() {
                    // The start time is taken when the listener is created, at request start. It
                    // is then passed with the listener itself to downloadFileFail.
                    long startTime = SyncTimeUtil.getTime();

                    @Override
                    public void onRequestSuccess(Object object) {
                        boolean isAddPost = handleDownloadImage(message, object); // 處理圖片下載成功的相關資料，是否可以加入看板
                        runOnUiThread(() -> {
                            if (isAddPost) {
                                hideProgressDialog();
                                // The message is read again from the database by id, so the card
                                // is built from the stored record after the download was handled.
                                // The captured copy is not used.
                                ChatMessage chatMessage = SecureCommDBManager.getInstance(account).getMessageById(message.getId());
                                goKanBanAndCreateCard(chatMessage);
                            }
                        });
                    }

                    @Override
                    public void onRequestFail(Exception exception) {
                        hideProgressDialog();
                        downloadFileFail(message, exception, startTime, this); // 下載失敗
                    }
                }, msgBean.get("original_image_url").getAsString(), null, account);
            } else { // 縮圖
                FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                    long startTime = SyncTimeUtil.getTime();

                    @Override
                    public void onRequestSuccess(Object object) {
                        boolean isAddPost = handleDownloadImage(message, object); // 處理圖片下載成功的相關資料，是否可以加入看板
                        runOnUiThread(() -> {
                            if (isAddPost) {
                                hideProgressDialog();
                                ChatMessage chatMessage = SecureCommDBManager.getInstance(account).getMessageById(message.getId());
                                goKanBanAndCreateCard(chatMessage);
                            }
                        });
                    }

                    @Override
                    public void onRequestFail(Exception exception) {
                        hideProgressDialog();
                        downloadFileFail(message, exception, startTime, this); // 下載失敗
                    }
                }, account, PreferenceUtil.getInstance().getToken(account), msgBean.get("image_key").getAsString(), msgBean.get("image_key").getAsString(), null, account);
            }

        } else if (message.getMsgType() == 6) { // 影片

            JsonObject msgBean = new com.google.gson.JsonParser().parse(message.getMsg()).getAsJsonObject();
            FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                long startTime = SyncTimeUtil.getTime();

                @Override
                public void onRequestSuccess(Object object) {
                    boolean isAddPost = handleDownloadVideo(message, object); // 處理影片下載成功的相關資料，是否可以加入看板
                    runOnUiThread(() -> {
                        if (isAddPost) {
                            hideProgressDialog();
                            ChatMessage chatMessage = SecureCommDBManager.getInstance(account).getMessageById(message.getId());
                            goKanBanAndCreateCard(chatMessage);
                        }
                    });
                }

                @Override
                public void onRequestFail(Exception exception) {
                    hideProgressDialog();
                    downloadFileFail(message, exception, startTime, this); // 下載失敗
                }
            }, account, PreferenceUtil.getInstance().getToken(account), msgBean.get("video_key").getAsString(), msgBean.get("video_key").getAsString(), null, account);

        } else if (message.getMsgType() == 8) { // 檔案
            FileDownloader fileDownloader = new FileDownloader(this, account);
            fileDownloader.downloadFile(message, new AccountManager.OnResponseListener() {
                long startTime = SyncTimeUtil.getTime();

                @Override
                public void onRequestSuccess(Object object) {
                    // The file-download result is handled on a new thread, and only the dialog and
                    // navigation go back to the UI thread. The image and video handlers run on the
                    // callback's own thread.
                    new Thread(() -> {
                        boolean isAddPost = handleDownloadFile(message, object); // 處理檔案下載成功的相關資料，是否可以加入看板
                        runOnUiThread(() -> {
                            if (isAddPost) {
                                hideProgressDialog();
                                ChatMessage chatMessage = SecureCommDBManager.getInstance(account).getMessageById(message.getId());
                                goKanBanAndCreateCard(chatMessage);
                            }
                        });
                    }).start();
                }

                @Override
                public void onRequestFail(Exception exception) {
                    hideProgressDialog();
                    downloadFileFail(message, exception, startTime, this); // 下載失敗
                }
            }, null);
        }
    }

}
