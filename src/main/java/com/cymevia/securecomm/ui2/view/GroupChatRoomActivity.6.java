package com.cymevia.securecomm.ui2.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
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
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.mqtt.handler.RedoHandler;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui2.view.adapter.ChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.adapter.GroupChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import java.io.File;
import java.util.ArrayList;
import org.eclipse.paho.client.mqttv3.MqttCallback;

public class GroupChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener, GroupChatMessageAdapter.EventListener {

    private SecureCommDBManager dbManager;
    public GroupInfo groupInfo;

    private GroupChatMessageAdapter adapter;

    private View menuView;

    /**
     * Shared parser reused by getCopyString. The download paths create their own.
     */
    private JsonParser jsonParser = new JsonParser();

    /**
     * When true, together with a non-empty speakerAccount, the reload after a resend lists only
     * that account's messages.
     */
    public boolean filterBySpeaker = false;

    public String speakerAccount = "";

    /**
     * Own messages that are still pending or failed get only delete and resend. The full menu is
     * shown once the status is at least 4 and not 404, while a download for this message id is in
     * progress, or when someone else sent it. The third argument of menu.add only orders the
     * items.
     */
    private void menuMsgTypeVideo(ContextMenu menu, GroupChatMessage chatMessage, View v, long time) {
        if ((chatMessage.getStatus() != 404 && chatMessage.getStatus() >= 4) ||
                DataManager.getInstance().getDownloadingGroupVideoMessage().containsKey(chatMessage.getId()) ||
                !isSelfMessage(chatMessage)) {
            if (chatMessage.getTrTime() > time && !chatMessage.isReadToDeleteMsg()) {
                menu.add(Menu.NONE, v.getId(), 1, R.string.forward);
            }
            if (chatMessage.getGlobalId() > 1) {
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_reply);
            }
            if (!chatMessage.isReadToDeleteMsg()) {
                menu.add(Menu.NONE, v.getId(), 3, R.string.btn_reminder);

                if (checkHaveFile(chatMessage) || chatMessage.getTrTime() > time) {
                    menu.add(Menu.NONE, v.getId(), 4, R.string.safebox_save);
                    menu.add(Menu.NONE, v.getId(), 5, R.string.text_add_to_post);
                    menu.add(Menu.NONE, v.getId(), 6, R.string.add_to_kanban);
                    menu.add(Menu.NONE, v.getId(), 7, R.string.add_to_mobile);
                }
            }
            menu.add(Menu.NONE, v.getId(), 8, R.string.item_read_info);
            menu.add(Menu.NONE, v.getId(), 9, R.string.btn_open_video_in);
            menu.add(Menu.NONE, v.getId(), 10, R.string.btn_delete);
        } else {
            menu.add(Menu.NONE, v.getId(), 0, R.string.btn_delete);
            // Resend is offered for failed messages or ones pending longer than 15 minutes
            if (chatMessage.getStatus() == 404 || (SyncTimeUtil.getTime() - chatMessage.getTrTime() > 15 * 60 * 1000)) {
                menu.add(Menu.NONE, v.getId(), 1, R.string.btn_resent);
            }
        }
    }

    private void menuMsgTypeFile(ContextMenu menu, GroupChatMessage chatMessage, View v, long time) {
        // Same split as for video, but the status threshold here is 2 and the in-progress check
        // uses the group file download map.
        if ((chatMessage.getStatus() != 404 && chatMessage.getStatus() >= 2) ||
                DataManager.getInstance().getDownloadingGroupFileMessage().containsKey(chatMessage.getId()) ||
                !isSelfMessage(chatMessage)) {
            if (chatMessage.getTrTime() > time && !chatMessage.isReadToDeleteMsg()) {
                menu.add(Menu.NONE, v.getId(), 1, R.string.forward);
            }
            if (chatMessage.getGlobalId() > 1) {
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_reply);
            }
            if (!chatMessage.isReadToDeleteMsg()) {
                menu.add(Menu.NONE, v.getId(), 3, R.string.btn_reminder);
            }
            if (!chatMessage.isReadToDeleteMsg() && (checkHaveFile(chatMessage) || chatMessage.getTrTime() > time)) {
                menu.add(Menu.NONE, v.getId(), 4, R.string.safebox_save);
                menu.add(Menu.NONE, v.getId(), 5, R.string.text_add_to_post);
                menu.add(Menu.NONE, v.getId(), 6, R.string.add_to_kanban);
                menu.add(Menu.NONE, v.getId(), 7, R.string.add_to_mobile);
            }
            menu.add(Menu.NONE, v.getId(), 8, R.string.item_read_info);
            menu.add(Menu.NONE, v.getId(), 9, R.string.btn_delete);
        } else {
            menu.add(Menu.NONE, v.getId(), 0, R.string.btn_delete);
            // Here resend depends only on the 15-minute age, 15 * 60 * 1000 = 900000 ms. A 404
            // status alone does not offer it, unlike the video menu.
            if (SyncTimeUtil.getTime() - chatMessage.getTrTime() > 15 * 60 * 1000) {
                menu.add(Menu.NONE, v.getId(), 1, R.string.btn_resent);
            }
        }
    }

    private void menuMsgTypeSticker(ContextMenu menu, GroupChatMessage chatMessage, View v, long time) {
        // Stickers use a different rule: pending means status below 1 and sent by us. Forward,
        // reminder and save actions are never offered for them.
        if ((chatMessage.getStatus() < 1)
                && isSelfMessage(chatMessage)
        ) {
            menu.add(Menu.NONE, v.getId(), 1, R.string.btn_delete);

            if (SyncTimeUtil.getTime() - chatMessage.getTrTime() > 15 * 60 * 1000) {
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_resent);
            }
        } else {
            if (chatMessage.getGlobalId() > 1) {
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_reply);
            }
            menu.add(Menu.NONE, v.getId(), 3, R.string.item_read_info);
            menu.add(Menu.NONE, v.getId(), 4, R.string.btn_delete);
        }
    }

    private void menuMsgTypeDefault(ContextMenu menu, GroupChatMessage chatMessage, View v, long time) {
        if (chatMessage.getStatus() < 1 && isSelfMessage(chatMessage)) {
            menu.add(Menu.NONE, v.getId(), 0, R.string.btn_copy);
            menu.add(Menu.NONE, v.getId(), 1, R.string.btn_delete);

            if (SyncTimeUtil.getTime() - chatMessage.getTrTime() > 15 * 60 * 1000) {
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_resent);
            }
        } else {
            menu.add(Menu.NONE, v.getId(), 0, R.string.btn_copy);

            if (!chatMessage.isReadToDeleteMsg()) {
                menu.add(Menu.NONE, v.getId(), 2, R.string.forward);
            }
            if (chatMessage.getGlobalId() > 1) {
                menu.add(Menu.NONE, v.getId(), 3, R.string.btn_reply);
            }
            // Pin and edit require a global id other than -1. Reply needs a global id above 1, so
            // the two checks can differ.
            if (!chatMessage.isReadToDeleteMsg() && chatMessage.getGlobalId() != -1) {
                menu.add(Menu.NONE, v.getId(), 4, R.string.btn_pin_to_top);

                if (chatMessage.getOwner().equals(account)) {
                    ArrayList<GroupChatMessage> chatMessageList = new ArrayList<>();
                    chatMessageList.add(chatMessage);
                    if (enableDeleteForEveryone(chatMessageList)) {
                        MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
                        // Edit is offered only for our own messages that pass
                        // enableDeleteForEveryone, were not forwarded, have no location info and
                        // whose fromDevice is not 3.
                        if (msgContentBean.getForwardFrom().isEmpty() && chatMessage.getFromDevice() != 3 && msgContentBean.getLocationInfo() == null) {
                            menu.add(Menu.NONE, v.getId(), 5, R.string.btn_edit);
                        }
                    }
                }
            } else {
                if (chatMessage.getOwner().equals(account)) {
                    ArrayList<GroupChatMessage> chatMessageList = new ArrayList<>();
                    chatMessageList.add(chatMessage);
                    if (enableDeleteForEveryone(chatMessageList)) {
                        MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
                        if (msgContentBean.getForwardFrom().isEmpty() && chatMessage.getFromDevice() != 3 && msgContentBean.getLocationInfo() == null) {
                            // Order 4 is used here because pin is absent in this branch. Above,
                            // pin holds 4 and edit takes 5.
                            menu.add(Menu.NONE, v.getId(), 4, R.string.btn_edit);
                        }
                    }
                }
            }

            if (!chatMessage.isReadToDeleteMsg()) {
                menu.add(Menu.NONE, v.getId(), 6, R.string.btn_reminder);
            }

            if (!chatMessage.isReadToDeleteMsg() && chatMessage.getMsgType() == 0) {
                menu.add(Menu.NONE, v.getId(), 7, R.string.safebox_save);
                menu.add(Menu.NONE, v.getId(), 8, R.string.text_add_to_post);
                menu.add(Menu.NONE, v.getId(), 9, R.string.add_to_kanban);
            }

            menu.add(Menu.NONE, v.getId(), 10, R.string.item_read_info);
            menu.add(Menu.NONE, v.getId(), 11, R.string.btn_delete);
        }
    }

    /**
     * A message counts as our own only if both the owner is this account and from_uuid matches the
     * UUID stored in preferences for it. The same account sending from another UUID therefore gets
     * the full menu, as for any other sender.
     */
    private boolean isSelfMessage(GroupChatMessage chatMessage) {
        return chatMessage.getOwner().equals(account) && chatMessage.getFrom_uuid().equals(PreferenceUtil.getInstance().getUUID(account));
    }

    /**
     * True only when the path for the message type is non-empty and the file exists on disk. Type
     * 2 checks the image path, 8 the file path and 6 the video path. Any other type, or a null or
     * empty path, gives false.
     */
    private boolean checkHaveFile(GroupChatMessage chatMessage) {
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

    /**
     * Returns the text to copy. HTML content is flattened to plain text, and other JSON returns
     * its "msg" field. If msg is not a JSON object or has no string "msg", the exception is
     * recorded and the raw msg string is copied instead.
     */
    private CharSequence getCopyString(String msg) {
        try {
            JsonObject msgContent = jsonParser.parse(msg).getAsJsonObject();
            String msgSource = msgContent.get("msg").getAsString();
            if (msgContent.has("parse_mode") && msgContent.get("parse_mode").getAsString().equals("HTML")) {
                // The flags overload of Html.fromHtml exists only from API 24; older devices use
                // the single-argument form.
                if (Build.VERSION.SDK_INT >= 24) {
                    return Html.fromHtml(msgSource, Html.FROM_HTML_MODE_COMPACT).toString();
                } else {
                    return Html.fromHtml(msgSource).toString();
                }
            } else {
                if (msgContent.has("msg")) {
                    return msgContent.get("msg").getAsString();
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return msg;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Actions are matched by title against localized strings, not by item id, so every title
        // added in the menu builders must be distinct. menuView must already hold the pressed row,
        // whose tag is the GroupChatMessage the action applies to.
        GroupChatMessage chatMessage = (GroupChatMessage) menuView.getTag();
        if (item.getTitle().equals(getString(R.string.btn_copy))) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("message", getCopyString(chatMessage.getMsg()));
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }
        } else if (item.getTitle().equals(getString(R.string.btn_delete))) {
            adapter.showCheckBox(true);
            adapter.setSelectType(ChatMessageAdapter.SelectType.Delete);
            onDeleteCheckBox();
            adapter.addSelectMessage(chatMessage);
            onCheckChange(adapter.getSelectedMessage().size());
            adapter.notifyDataSetChanged();
        } else if (item.getTitle().equals(getString(R.string.btn_resent))) {
            // The resend sets trTime to now in memory and in the database before requeueing, so
            // the 15-minute resend window starts over. A second resend is offered only once it
            // passes again.
            long trTime = SyncTimeUtil.getTime();
            chatMessage.setTrTime(trTime);
            dbManager.updateGroupMessageTrTimeById(chatMessage.getId(), trTime);
            SecureCommApplication app = (SecureCommApplication) getApplication();
            // Requeue goes through RedoHandler for this account, which is asked to resend unsent
            // messages in general, not just the selected one.
            RedoHandler.getInstance(account).resentUnsentMessages(false);
            ArrayList<GroupChatMessage> groupChatMessageList = new ArrayList<>();
            // Reload the same window that is on screen. The speaker filter applies only when it is
            // on and speakerAccount is non-empty, so an enabled filter with an empty account falls
            // back to the whole group.
            if (filterBySpeaker && !speakerAccount.isEmpty()) {
                dbManager.getGroupMessagesByAccount(groupInfo.getId(),
                        getDisplayCount(),
                        groupChatMessageList, speakerAccount);
            } else {
                dbManager.getGroupMessages(groupInfo.getId(),
                        getDisplayCount(),
                        groupChatMessageList);
            }
            updateDisplayCount(groupChatMessageList.size(), false, true);
            // The group's last-message record is taken from the final entry of the reloaded list.
            // If the list is empty, the id and both times are set to -1.
            if (groupChatMessageList.size() > 0) {
                dbManager.updateGroupLastMessageIfNewer(groupInfo.getId(), groupChatMessageList.get(groupChatMessageList.size() - 1).getId(), groupChatMessageList.get(groupChatMessageList.size() - 1).getServerTime(), groupChatMessageList.get(groupChatMessageList.size() - 1).getTrTime());
            } else {
                dbManager.updateGroupLastMessageID(groupInfo.getId(), -1L, -1L);
            }
            refreshNoScroll();
        } else if (item.getTitle().equals(getString(R.string.forward))) {
            onForwardClick(chatMessage);
        } else if (item.getTitle().equals(getString(R.string.btn_reply))) {
            onQuoteClick(chatMessage);
        } else if (item.getTitle().equals(getString(R.string.btn_edit))) {
            onEditClick(chatMessage);
        } else if (item.getTitle().equals(getString(R.string.btn_pin_to_top))) {
            onPinClick(chatMessage);
        } else if (item.getTitle().equals(getString(R.string.btn_reminder))) {
            showReminderBottomSheet(chatMessage, "chatroom#" + groupInfo.getId());
        } else if (item.getTitle().equals(getString(R.string.safebox_save))) {
            onSafeBoxClick(chatMessage);
        } else if (item.getTitle().equals(getString(R.string.add_to_mobile))) {
            onSafeToMobile(chatMessage);
        } else if (item.getTitle().equals(getString(R.string.item_read_info))) {
            onMediaDoubleClick(chatMessage);
        } else if (item.getTitle().equals(getString(R.string.text_add_to_post))) {
            onAddToPostClick(chatMessage);
        } else if (item.getTitle().equals(getString(R.string.add_to_kanban))) {
            onAddToKanbanClick(chatMessage);
        } else if (item.getTitle().equals(getString(R.string.btn_open_video_in))) {
            VideoDownloader.playVideoMsgSelectApp(chatMessage, this);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * object must be a GroupChatMessage, or the cast throws. This opens forward selection mode
     * with the message already selected and hides the quick chat layout.
     */
    public void onForwardClick(Object object) {
        quickChatLayout.setVisibility(View.GONE);
        GroupChatMessage chatMessage = (GroupChatMessage) object;
        adapter.showCheckBox(true);
        adapter.setSelectType(ChatMessageAdapter.SelectType.Forward);
        onForwardCheckBox();
        adapter.addSelectMessage(chatMessage);
        onCheckChange(adapter.getSelectedMessage().size());
        adapter.notifyDataSetChanged();
    }

    /**
     * Type 0 goes straight to the card. Types 2, 6 and 8 need the file on disk and download it
     * first when it is missing. Any other type does nothing.
     */
    private void onAddToKanbanClick(GroupChatMessage chatMessage) {
        switch (chatMessage.getMsgType()) {
            case 0:
                goKanBanAndCreateCard(chatMessage);
                break;

            case 2:
            case 6:
            case 8:
                if (checkHaveFile(chatMessage)) {
                    goKanBanAndCreateCard(chatMessage);
                } else {
                    downloadAndAddToKanban(chatMessage);
                }
                break;
        }
    }

    /**
     * Same routing as the kanban path, ending in the create-post screen.
     */
    private void onAddToPostClick(GroupChatMessage chatMessage) {
        switch (chatMessage.getMsgType()) {
            case 0:
                addToPost(chatMessage);
                break;

            case 2:
            case 6:
            case 8:
                if (checkHaveFile(chatMessage)) {
                    addToPost(chatMessage);
                } else {
                    downloadAndAddToPost(chatMessage);
                }
                break;
        }
    }

    /**
     * The room id is passed as a String. The result comes back under request code 37.
     */
    private void addToPost(GroupChatMessage chatMessage) {
        Intent goCreatePost = new Intent(GroupChatRoomActivity.this, CreatePostActivity.class);
        goCreatePost.putExtra("EXTRA_ROOM_ID", String.valueOf(groupInfo.getId()));
        goCreatePost.putExtra("EXTRA_POST_TARGET", groupInfo.getGroupName());
        goCreatePost.putExtra("EXTRA_POST_HAVE_MESSAGE", true);
        goCreatePost.putExtra("EXTRA_POST_MESSAGE_ISGROUP", true);
        goCreatePost.putExtra("EXTRA_POST_MESSAGE", chatMessage);
        goActivityForResult(goCreatePost, 37);
    }

    /**
     * Shows a progress dialog the user cannot cancel. It is hidden in each onRequestFail and, on
     * success, only when the download handler reports true.
     */
    private void downloadAndAddToKanban(GroupChatMessage chatMessage) {
        showNonCancelableProgress();

        if (chatMessage.getMsgType() == 2) {
            JsonObject imgJsonObj = new JsonParser().parse(chatMessage.getMsg()).getAsJsonObject();
            // Images with a non-empty original_image_url are fetched from S3 by that URL.
            // Otherwise they are fetched by image_key, which is passed twice.
            if (imgJsonObj.has("original_image_url") && !imgJsonObj.get("original_image_url").getAsString().isEmpty()) {
                FileManager.getInstance().downloadFileFromS3(new AccountManager.OnResponseListener() {
                    // Set when the listener is created, that is when the request starts. It is
                    // handed to downloadFileFail together with this listener.
                    long startTime = SyncTimeUtil.getTime();

                    @Override
                    public void onRequestSuccess(Object response) {
                        boolean isSuccess = handleDownloadImage(chatMessage, response);
                        runOnUiThread(() -> {
                            if (isSuccess) {
                                hideProgressDialog();
                                // The message is reread by id from the database rather than
                                // reusing the captured instance, so the card is built from the
                                // stored record after the download was handled.
                                GroupChatMessage _chatMessage = SecureCommDBManager.getInstance(account).getGroupMessage(chatMessage.getId());
                                goKanBanAndCreateCard(_chatMessage);
                            }
                        });
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        hideProgressDialog();
                        downloadFileFail(chatMessage, e, startTime, this);
                    }
                }, imgJsonObj.get("original_image_url").getAsString(), null, account);
            } else {
                FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                    long startTime = SyncTimeUtil.getTime();

                    @Override
                    public void onRequestSuccess(Object response) {
                        boolean isSuccess = handleDownloadImage(chatMessage, response);
                        runOnUiThread(() -> {
                            if (isSuccess) {
                                hideProgressDialog();
                                GroupChatMessage _chatMessage = SecureCommDBManager.getInstance(account).getGroupMessage(chatMessage.getId());
                                goKanBanAndCreateCard(_chatMessage);
                            }
                        });
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        hideProgressDialog();
                        downloadFileFail(chatMessage, e, startTime, this);
                    }
                }, account, PreferenceUtil.getInstance().getToken(account), imgJsonObj.get("image_key").getAsString(), imgJsonObj.get("image_key").getAsString(), null, account);
            }
        } else if (chatMessage.getMsgType() == 6) {
            JsonObject videoJsonObj = new JsonParser().parse(chatMessage.getMsg()).getAsJsonObject();
            // Videos are always fetched by video_key, which is passed twice like image_key.
            FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                                                       long startTime = SyncTimeUtil.getTime();

                                                       @Override
                                                       public void onRequestSuccess(Object response) {
                                                           boolean isSuccess = handleDownloadVideo(chatMessage, response);
                                                           runOnUiThread(() -> {
                                                               if (isSuccess) {
                                                                   hideProgressDialog();
                                                                   GroupChatMessage _chatMessage = SecureCommDBManager.getInstance(account).getGroupMessage(chatMessage.getId());
                                                                   goKanBanAndCreateCard(_chatMessage);
                                                               }
                                                           });

                                                       }

                                                       @Override
                                                       public void onRequestFail(Exception e) {
                                                           hideProgressDialog();
                                                           downloadFileFail(chatMessage, e, startTime, this);
                                                       }
                                                   }, account, PreferenceUtil.getInstance().getToken(account), videoJsonObj.get("video_key").getAsString(),
                    videoJsonObj.get("video_key").getAsString(), null, account);
        } else if (chatMessage.getMsgType() == 8) {
            new FileDownloader(GroupChatRoomActivity.this, account).downloadFile(chatMessage, new AccountManager.OnResponseListener() {
                long startTime = SyncTimeUtil.getTime();

                @Override
                public void onRequestSuccess(Object response) {
                    // For type 8 the download result is handled on a new thread, and only the
                    // follow-up is posted to the UI thread. The image and video branches handle
                    // the result directly in the callback.
                    new Thread(() -> {
                        boolean isSuccess = handleDownloadFile(chatMessage, response);
                        runOnUiThread(() -> {
                            if (isSuccess) {
                                hideProgressDialog();
                                GroupChatMessage _chatMessage = SecureCommDBManager.getInstance(account).getGroupMessage(chatMessage.getId());
                                goKanBanAndCreateCard(_chatMessage);
                            }
                        });
                    }).start();
                }

                @Override
                public void onRequestFail(Exception e) {
                    hideProgressDialog();
                    downloadFileFail(chatMessage, e, startTime, this);
                }
            }, null);
        }
    }
}
