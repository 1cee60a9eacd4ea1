package com.cymevia.securecomm.ui2.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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

public class AnonymousRoomActivity extends BaseChatRoomActivity
        implements View.OnClickListener, MqttCallback,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        OnMediaClickListener, SendMessageCallBack,
        OnPinMessageClickListener, CalendarView.OnCalendarSelectListener,
        CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener,
        WebSocketManager.OnWebSocketMessageArriveListener, GroupChatMessageAdapter.EventListener {

    public GroupInfo groupInfo;
    private GroupChatMessageAdapter adapter;
    private final JsonParser jsonParser = new JsonParser();
    private SecureCommDBManager dbManager;
    private View menuView;
    public boolean filterBySpeaker = false;
    public String speakerAccount = "";

    /**
     * Builds the long-press menu for a video message. The first branch covers the user's own video
     * from this device that has status 404 or below 4 and is not being downloaded; it offers only
     * delete, plus resend.
     */
    private void menuMsgTypeVideo(ContextMenu menu, GroupChatMessage message, View v, long localTime){
        if ((message.getStatus() == 404 || message.getStatus() < 4) &&
                !DataManager.getInstance().getDownloadingGroupVideoMessage().containsKey(message.getId()) &&
                isSelfMessage(message)) {
            menu.add(Menu.NONE, v.getId(), 0, R.string.btn_delete);
            // 1000 * 60 * 15 = 900000 ms. Resend is offered on status 404, or once the send time
            // is more than 15 minutes behind the synced clock.
            if (message.getStatus() == 404 || ((SyncTimeUtil.getTime() - message.getTrTime()) > 1000 * 60 * 15))
                menu.add(Menu.NONE, v.getId(), 1, R.string.btn_resent);
        } else {
            // Forward needs a send time later than localTime and a message that is not
            // read-to-delete.
            if(message.getTrTime() > localTime && !message.isReadToDeleteMsg())
                menu.add(Menu.NONE, v.getId(), 1, R.string.forward);

            // Reply needs a global id above 1; the pin check in menuMsgTypeDefault uses -1 as its
            // "no global id" value.
            if(message.getGlobalId() > 1)
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_reply);

            if(!message.isReadToDeleteMsg()){
                menu.add(Menu.NONE, v.getId(), 3, R.string.btn_reminder);

                // These actions need either a local copy of the video or a send time later than
                // localTime.
                if(checkHaveFile(message) || message.getTrTime() > localTime){
                    menu.add(Menu.NONE, v.getId(), 4, R.string.safebox_save);

                    menu.add(Menu.NONE, v.getId(), 5, R.string.text_add_to_post);

                    menu.add(Menu.NONE, v.getId(), 6, R.string.add_to_kanban);

                    menu.add(Menu.NONE, v.getId(), 7, R.string.add_to_mobile);
                }
            }

            menu.add(Menu.NONE, v.getId(), 8, R.string.item_read_info);

            menu.add(Menu.NONE, v.getId(), 9, R.string.btn_open_video_in);

            menu.add(Menu.NONE, v.getId(), 10, R.string.btn_delete);
        }
    }

    /**
     * Same layout as the video menu, but the first branch uses a status threshold of 2. Resend
     * here depends only on the 15-minute age, not on status 404.
     */
    private void menuMsgTypeFile(ContextMenu menu, GroupChatMessage message, View v, long localTime){
        if((message.getStatus() == 404 || message.getStatus() < 2) &&
                !DataManager.getInstance().getDownloadingGroupFileMessage().containsKey(message.getId()) &&
                isSelfMessage(message)){
            menu.add(Menu.NONE, v.getId(), 0, R.string.btn_delete);
            if ((SyncTimeUtil.getTime() - message.getTrTime()) > 1000 * 60 * 15)
                menu.add(Menu.NONE, v.getId(), 1, R.string.btn_resent);
        } else {
            if(message.getTrTime() > localTime && !message.isReadToDeleteMsg())
                menu.add(Menu.NONE, v.getId(), 1, R.string.forward);

            if(message.getGlobalId() > 1)
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_reply);

            if(!message.isReadToDeleteMsg())
                menu.add(Menu.NONE, v.getId(), 3, R.string.btn_reminder);

            if(!message.isReadToDeleteMsg() && (checkHaveFile(message) || message.getTrTime() > localTime)){
                menu.add(Menu.NONE, v.getId(), 4, R.string.safebox_save);

                menu.add(Menu.NONE, v.getId(), 5, R.string.text_add_to_post);

                menu.add(Menu.NONE, v.getId(), 6, R.string.add_to_kanban);

                menu.add(Menu.NONE, v.getId(), 7, R.string.add_to_mobile);
            }
            menu.add(Menu.NONE, v.getId(), 8, R.string.item_read_info);
            menu.add(Menu.NONE, v.getId(), 9, R.string.btn_delete);
        }
    }

    /**
     * For stickers and the default menu, the first branch applies only below status 1. The
     * localTime argument is not read.
     */
    private void menuMsgTypeSticker(ContextMenu menu, GroupChatMessage message, View v, long localTime){
        if((message.getStatus() < 1) && isSelfMessage(message)){
            menu.add(Menu.NONE, v.getId(), 1, R.string.btn_delete);
            if ((SyncTimeUtil.getTime() - message.getTrTime()) > 1000 * 60 * 15)
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_resent);
        } else {
            if(message.getGlobalId() > 1)
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_reply);
            menu.add(Menu.NONE, v.getId(), 3, R.string.item_read_info);
            menu.add(Menu.NONE, v.getId(), 4, R.string.btn_delete);
        }
    }

    private void menuMsgTypeDefault(ContextMenu menu, GroupChatMessage message, View v, long localTime){
        if((message.getStatus() < 1) && isSelfMessage(message)){
            menu.add(Menu.NONE, v.getId(), 0, R.string.btn_copy);

            menu.add(Menu.NONE, v.getId(), 1, R.string.btn_delete);

            if ((SyncTimeUtil.getTime() - message.getTrTime()) > 1000 * 60 * 15)
                menu.add(Menu.NONE, v.getId(), 2, R.string.btn_resent);
        } else {

            menu.add(Menu.NONE, v.getId(), 0, R.string.btn_copy);

            if (!message.isReadToDeleteMsg())
                menu.add(Menu.NONE, v.getId(), 2, R.string.forward);

            if(message.getGlobalId() > 1)
                menu.add(Menu.NONE, v.getId(), 3, R.string.btn_reply);

            // Pin needs a global id other than -1. When pin is offered, edit takes order 5;
            // otherwise edit takes order 4, so edit always follows pin.
            if (!message.isReadToDeleteMsg() && message.getGlobalId() != -1L) {
                menu.add(Menu.NONE, v.getId(), 4, R.string.btn_pin_to_top);

                if (message.getOwner().equals(account)) {
                    ArrayList<GroupChatMessage> messages = new ArrayList<>();
                    messages.add(message);
                    // Edit is offered only when the single message passes enableDeleteForEveryone,
                    // was not forwarded, has fromDevice other than 3 and carries no location info.
                    if (enableDeleteForEveryone(messages)) {
                        MsgContentBean msgContent = new MsgContentBean(message.getMsg(), message.getMsgType());
                        if (msgContent.getForwardFrom().isEmpty() && message.getFromDevice() != 3 && msgContent.getLocationInfo() == null)
                            menu.add(Menu.NONE, v.getId(), 5, R.string.btn_edit);
                    }
                }
            }
            else if (message.getOwner().equals(account)) {
                ArrayList<GroupChatMessage> messages = new ArrayList<>();
                messages.add(message);
                if (enableDeleteForEveryone(messages)) {
                    MsgContentBean msgContent = new MsgContentBean(message.getMsg(), message.getMsgType());
                    if (msgContent.getForwardFrom().isEmpty() && message.getFromDevice() != 3 && msgContent.getLocationInfo() == null)
                        menu.add(Menu.NONE, v.getId(), 4, R.string.btn_edit);
                }
            }

            if(!message.isReadToDeleteMsg())
                menu.add(Menu.NONE, v.getId(), 6, R.string.btn_reminder);

            // Safebox, post and kanban are offered for type 0 only.
            if(!message.isReadToDeleteMsg() && message.getMsgType() == 0) {
                menu.add(Menu.NONE, v.getId(), 7, R.string.safebox_save);

                menu.add(Menu.NONE, v.getId(), 8, R.string.text_add_to_post);

                menu.add(Menu.NONE, v.getId(), 9, R.string.add_to_kanban);
            }

            menu.add(Menu.NONE, v.getId(), 10, R.string.item_read_info);

            menu.add(Menu.NONE, v.getId(), 11, R.string.btn_delete);
        }
    }


    /**
     * True only when the owner is the current account and the sender UUID equals the UUID stored
     * in PreferenceUtil for that account. A message sent by the same account with another UUID
     * does not count as self.
     */
    private boolean isSelfMessage(GroupChatMessage message) {
        return message.getOwner().equals(account) && message.getFrom_uuid().equals(PreferenceUtil.getInstance().getUUID(account));
    }


    /**
     * Types 2, 8 and 6 read the image, file and video path. The result is true only for a
     * non-empty path to an existing file; any other type gives false.
     */
    private boolean checkHaveFile(GroupChatMessage message) {
        MsgContentBean msgContent = new MsgContentBean(message.getMsg(), message.getMsgType());
        if (message.getMsgType() == 2) {
            if (msgContent.getImage_path() != null && !msgContent.getImage_path().isEmpty()) {
                File file = new File(msgContent.getImage_path());
                return file.exists();
            }
        } else if (message.getMsgType() == 8) {
            if (msgContent.getFile_path() != null && !msgContent.getFile_path().isEmpty()) {
                File file = new File(msgContent.getFile_path());
                return file.exists();
            }

        } else if (message.getMsgType() == 6) {
            if (msgContent.getVideo_path() != null && !msgContent.getVideo_path().isEmpty()) {
                File file = new File(msgContent.getVideo_path());
                return file.exists();
            }
        }

        return false;
    }

    private CharSequence getCopyString(String msg) {
        try {
            JsonObject msgContent = jsonParser.parse(msg).getAsJsonObject();
            String text = msgContent.get("msg").getAsString();

            if (!(msgContent.has("parse_mode") && msgContent.get("parse_mode").getAsString().equals("HTML"))) {
                if (msgContent.has("msg"))
                    return msgContent.get("msg").getAsString();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    return Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT).toString();
                else
                    return Html.fromHtml(text).toString();

            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return msg;
    }


    /**
     * Menu items are told apart only by title, because every item is added with the same id (the
     * long-pressed view's id). Any new item needs its own title string, and the title must match
     * the one used when the menu was built. The message comes from the tag of menuView, so that
     * tag must hold the GroupChatMessage the menu was opened for.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        GroupChatMessage message = (GroupChatMessage) menuView.getTag();
        if (item.getTitle().equals(getString(R.string.btn_copy))) {
            //copy
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("message", getCopyString(message.getMsg()));
            if (clipboard!=null) {
                clipboard.setPrimaryClip(clip);
            }
        } else if (item.getTitle().equals(getString(R.string.btn_delete))) {
            // Enters delete-selection mode with this message already selected, so the count passed
            // to onCheckChange is at least 1.
            adapter.showCheckBox(true);
            adapter.setSelectType(ChatMessageAdapter.SelectType.Delete);
            onDeleteCheckBox();
            adapter.addSelectMessage(message);
            onCheckChange(adapter.getSelectedMessage().size());
            adapter.notifyDataSetChanged();
        } else if (item.getTitle().equals(getString(R.string.btn_resent))) {
            // The send time is moved to now, both in memory and in the database, before
            // RedoHandler resends. A later resend check then measures its 15 minutes from this
            // point.
            long timestamp = SyncTimeUtil.getTime();
            message.setTrTime(timestamp);
            dbManager.updateGroupMessageTrTimeById(message.getId(), timestamp);
            SecureCommApplication application = (SecureCommApplication) getApplication();
            RedoHandler.getInstance(account).resentUnsentMessages(false);

            ArrayList<GroupChatMessage> array = new ArrayList<>();
            // Reloads the shown window, using the speaker filter only when filterBySpeaker is set
            // and speakerAccount is non-empty.
            if (filterBySpeaker && !speakerAccount.isEmpty())
                dbManager.getGroupMessagesByAccount(groupInfo.getId(), getDisplayCount(), array, speakerAccount);
            else
                dbManager.getGroupMessages(groupInfo.getId(), getDisplayCount(), array);

            updateDisplayCount(array.size(), false, true);
            // The group's last message is taken from the last element of the reloaded list. An
            // empty list resets it to -1, -1.
            if (array.size() > 0)
                dbManager.updateGroupLastMessageIfNewer(groupInfo.getId(), array.get(array.size() - 1).getId(), array.get(array.size() - 1).getServerTime(), array.get(array.size() - 1).getTrTime());
            else
                dbManager.updateGroupLastMessageID(groupInfo.getId(), -1L, -1L);

            refreshNoScroll();
        } else if (item.getTitle().equals(getString(R.string.forward))) {
            onForwardClick(message);
        } else if (item.getTitle().equals(getString(R.string.btn_reply))) {
            onQuoteClick(message);
        } else if (item.getTitle().equals(getString(R.string.btn_edit))) {
            onEditClick(message);
        } else if (item.getTitle().equals(getString(R.string.btn_pin_to_top))) {
            onPinClick(message);
        } else if (item.getTitle().equals(getString(R.string.btn_reminder))) {
            showReminderBottomSheet(message, "chatroom#" + groupInfo.getId());
        } else if (item.getTitle().equals(getString(R.string.safebox_save))) {
            onSafeBoxClick(message);
        } else if (item.getTitle().equals(getString(R.string.add_to_mobile))) {
            onSafeToMobile(message);
        } else if (item.getTitle().equals(getString(R.string.item_read_info))) {
            onMediaDoubleClick(message);
        } else if (item.getTitle().equals(getString(R.string.text_add_to_post))) {
            onAddToPostClick(message);
        } else if (item.getTitle().equals(getString(R.string.add_to_kanban))) {
            onAddToKanbanClick(message);
        } else if (item.getTitle().equals(getString(R.string.btn_open_video_in))) {
            VideoDownloader.playVideoMsgSelectApp(message, this);
        }

        return super.onContextItemSelected(item);
    }


    /**
     * Hides the quick-chat bar and enters forward-selection mode with this message preselected.
     */
    public void onForwardClick(Object o) {
        quickChatLayout.setVisibility(View.GONE);
        GroupChatMessage message = (GroupChatMessage) o;
        adapter.showCheckBox(true);
        adapter.setSelectType(ChatMessageAdapter.SelectType.Forward);
        onForwardCheckBox();
        adapter.addSelectMessage(message);
        onCheckChange(adapter.getSelectedMessage().size());
        adapter.notifyDataSetChanged();
    }


    /**
     * Type 0 goes straight to the kanban card. Types 2, 6 and 8 use the local file if it exists
     * and download it first otherwise. Any other type does nothing.
     */
    private void onAddToKanbanClick(GroupChatMessage message) {
        int msgType = message.getMsgType();
        switch (msgType) {
            case 0:
                goKanBanAndCreateCard(message);
                break;
            case 2:
            case 6:
            case 8: {
                if (checkHaveFile(message)) {
                    goKanBanAndCreateCard(message);
                } else {
                    downloadAndAddToKanban(message);
                }
            }
        }
    }

    private void onAddToPostClick(GroupChatMessage message) {
        int msgType = message.getMsgType();
        switch (msgType) {
            case 0: {
                addToPost(message);
                break;
            }

            // Same split as onAddToKanbanClick: text is added directly, while media is downloaded
            // first when no local copy exists.
            case 8: // file, video, image
            case 6:
            case 2: {
                if (checkHaveFile(message)) {
                    addToPost(message);
                } else {
                    downloadAndAddToPost(message);
                }
                break;
            }
        }
    }

    private void addToPost(GroupChatMessage message) {
        Intent newActivity = new Intent(AnonymousRoomActivity.this, CreatePostActivity.class);
        newActivity.putExtra("EXTRA_ROOM_ID", String.valueOf(groupInfo.getId()));
        newActivity.putExtra("EXTRA_POST_TARGET", groupInfo.getGroupName());
        newActivity.putExtra("EXTRA_POST_HAVE_MESSAGE", true);
        newActivity.putExtra("EXTRA_POST_MESSAGE_ISGROUP", true);
        newActivity.putExtra("EXTRA_POST_MESSAGE", message);
        // 37 is the request code that comes back with the result from CreatePostActivity.
        goActivityForResult(newActivity, 37);
    }

    /**
     * Shows a progress dialog that cannot be cancelled, downloads the media for the message, then
     * opens the kanban card. On success the message is read again from the database by id, and
     * that fresh copy is used instead of the captured instance.
     */
    private void downloadAndAddToKanban(GroupChatMessage message) {
        showNonCancelableProgress();
        if (message.getMsgType() == 2) {
            JsonObject msgObject = new JsonParser().parse(message.getMsg()).getAsJsonObject();
            // A non-empty original_image_url is downloaded through downloadFileFromS3; otherwise
            // image_key is passed as both key arguments to downloadFile.
            if (msgObject.has("original_image_url") && !msgObject.get("original_image_url").getAsString().isEmpty()) {
                FileManager.getInstance().downloadFileFromS3(new AccountManager.OnResponseListener() {
                    // startTime is captured when the listener is created, so it marks the start of
                    // the request. downloadFileFail receives it along with the listener itself.
                    final long startTime = SyncTimeUtil.getTime();

                    @Override
                    public void onRequestSuccess(Object o) {
                        final boolean b = handleDownloadImage(message, o);
                        runOnUiThread(() -> {
                            // The card is opened only when handleDownloadImage returns true.
                            if (b) {
                                hideProgressDialog();
                                GroupChatMessage message2 = SecureCommDBManager.getInstance(account).getGroupMessage(message.getId());
                                goKanBanAndCreateCard(message2);
                            }
                        });
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        hideProgressDialog();
                        downloadFileFail(message, e, startTime, this);
                    }
                }, msgObject.get("original_image_url").getAsString(), null, account);
            } else {
                FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                    final long startTime = SyncTimeUtil.getTime();

                    @Override
                    public void onRequestSuccess(final Object o) {
                        final boolean b = handleDownloadImage(message, o);
                        runOnUiThread(() -> {
                            if (b) {
                                hideProgressDialog();
                                GroupChatMessage message2 = SecureCommDBManager.getInstance(account).getGroupMessage(message.getId());
                                goKanBanAndCreateCard(message2);
                            }
                        });
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        hideProgressDialog();
                        downloadFileFail(message, e, startTime, this);
                    }
                }, account, PreferenceUtil.getInstance().getToken(account), msgObject.get("image_key").getAsString(), msgObject.get("image_key").getAsString(), null, account);
            }
        } else if (message.getMsgType() == 6) {
            JsonObject msgObject = new JsonParser().parse(message.getMsg()).getAsJsonObject();
            FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                final long startTime = SyncTimeUtil.getTime();

                @Override
                public void onRequestSuccess(Object o) {
                    final boolean b = handleDownloadVideo(message, o);
                    runOnUiThread(() -> {
                        if (b) {
                            hideProgressDialog();
                            GroupChatMessage message2 = SecureCommDBManager.getInstance(account).getGroupMessage(message.getId());
                            goKanBanAndCreateCard(message2);
                        }
                    });
                }

                @Override
                public void onRequestFail(Exception e) {
                    hideProgressDialog();
                    downloadFileFail(message, e, startTime, this);
                }
            }, account, PreferenceUtil.getInstance().getToken(account), msgObject.get("video_key").getAsString(), msgObject.get("video_key").getAsString(), null, account);
        } else if (message.getMsgType() == 8) {
            // Unlike the image and video paths, handleDownloadFile runs on a new thread, and only
            // the dialog and card work are posted back to the UI thread.
            FileDownloader fileDownloader;
            fileDownloader = new FileDownloader(this, account);
            fileDownloader.downloadFile(message, new AccountManager.OnResponseListener() {
                final long startTime = SyncTimeUtil.getTime();

                @Override
                public void onRequestSuccess(Object o) {
                    new Thread(() -> {
                        final boolean b = handleDownloadFile(message, o);
                        runOnUiThread(() -> {
                            if (b) {
                                hideProgressDialog();
                                GroupChatMessage message2 = SecureCommDBManager.getInstance(account).getGroupMessage(message.getId());
                                goKanBanAndCreateCard(message2);
                            }
                        });
                    }).start();
                }

                @Override
                public void onRequestFail(final Exception e) {
                    hideProgressDialog();
                    downloadFileFail(message, e, startTime, this);
                }
            }, null);
        }

    }
}
