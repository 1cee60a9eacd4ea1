package com.cymevia.securecomm.ui2.view;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import com.google.common.io.Files;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.mqtt.handler.RedoHandler;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.adapter.ShareOldMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.lingala.zip4j.exception.ZipException;
import org.eclipse.paho.client.mqttv3.MqttCallback;

public class ShareOldMessageActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener {
    private Contact contact;
    private ShareOldMessageAdapter adapter;
    private SecureCommDBManager dbManager;
    private View menuView = null;
    private JsonParser jsonParser = new JsonParser();

    private void menuMsgTypeFile(ContextMenu menu, ChatMessage msg, View view, long lastMessageTrTime) {
        // A self message that failed (404) or has status below 2, and is not currently
        // downloading, only offers delete and, later, resend.
        if ((msg.getStatus() == 404 || msg.getStatus() < 2) && !DataManager.getInstance().getDownloadingFileMessage().containsKey(msg.getId()) && isSelfMessage(msg)) {
            menu.add(Menu.NONE, view.getId(), 0, R.string.btn_delete);
            // resend is offered only after 15 minutes
            if(SyncTimeUtil.getTime() - msg.getTrTime() > 900000L) {
                menu.add(Menu.NONE, view.getId(), 1, R.string.btn_resent);
            }
        }else {
            // Forward is offered only for messages newer than lastMessageTrTime that are not
            // read-to-delete.
            if (msg.getTrTime() > lastMessageTrTime && !msg.isReadToDeleteMsg()) {
                menu.add(Menu.NONE, view.getId(), 1, R.string.forward);
            }
            // Reply requires a global id above 1.
            if (msg.getGlobalId() > 1) {
                menu.add(Menu.NONE, view.getId(), 2, R.string.btn_reply);
            }
            if (!msg.isReadToDeleteMsg()) {
                menu.add(Menu.NONE, view.getId(), 3, R.string.btn_reminder);
            }
            // Save and add-to-post need either the local file to be present or the message to be
            // newer than lastMessageTrTime.
            if (!msg.isReadToDeleteMsg() && (checkHaveFile(msg) || msg.getTrTime() > lastMessageTrTime)) {
                menu.add(Menu.NONE, view.getId(), 4, R.string.safebox_save);
                menu.add(Menu.NONE, view.getId(), 5, R.string.text_add_to_post);
            }
            menu.add(Menu.NONE, view.getId(), 6, R.string.item_read_info);
            menu.add(Menu.NONE, view.getId(), 7, R.string.btn_delete);
        }
    }

    private void menuMsgTypeSticker(ContextMenu menu, ChatMessage msg, View view, long lastMessageTrTime) {
        if (msg.getStatus() < 1 && isSelfMessage(msg)) {
            menu.add(Menu.NONE, view.getId(), 1, R.string.btn_delete);
            // This uses the same 900000 ms threshold, that is 15 × 60 × 1000, as file messages.
            if (SyncTimeUtil.getTime() - msg.getTrTime() > 900000L) {
                menu.add(Menu.NONE, view.getId(), 2, R.string.btn_resent);
            }
        } else {
            if (msg.getGlobalId() > 1) {
                menu.add(Menu.NONE, view.getId(), 2, R.string.btn_reply);
            }
            menu.add(Menu.NONE, view.getId(), 3, R.string.item_read_info);
            menu.add(Menu.NONE, view.getId(), 4, R.string.btn_delete);
        }
    }

    private void menuMsgTypeDefault(ContextMenu menu, ChatMessage msg, View view, long lastMessageTrTime) {
        if (msg.getStatus() < 1 && isSelfMessage(msg)) {
            menu.add(Menu.NONE, view.getId(), 0, R.string.btn_copy);
            menu.add(Menu.NONE, view.getId(), 1, R.string.btn_delete);
            // Resend is withheld while the contact is blocked.
            if (!contact.getBlock() && SyncTimeUtil.getTime() - msg.getTrTime() > 900000L) {
                menu.add(Menu.NONE, view.getId(), 2, R.string.btn_resent);
            }
        } else {
            menu.add(Menu.NONE, view.getId(), 0, R.string.btn_copy);
            // Forward, reply, pin and edit are hidden for blocked contacts and bot accounts.
            if (!contact.getBlock() && !contact.isBotAccount()) {
                menu.add(Menu.NONE, view.getId(), 2, R.string.forward);
                menu.add(Menu.NONE, view.getId(), 3, R.string.btn_reply);
                // Read-to-delete messages and messages with global id -1 can be edited but not
                // pinned. Edit then takes order 4 instead of 5.
                if (msg.isReadToDeleteMsg() || msg.getGlobalId() == -1) {
                    if (msg.getOwner().equals(account)) {
                        ArrayList<ChatMessage> msgs = new ArrayList<>();
                        msgs.add(msg);
                        // Edit requires an own message that passes enableDeleteForEveryone, was
                        // not forwarded, and has a fromDevice other than 3.
                        if (enableDeleteForEveryone(msgs) && new MsgContentBean(msg.getMsg(), msg.getMsgType()).getForwardFrom().isEmpty() && msg.getFromDevice() != 3) {
                            menu.add(Menu.NONE, view.getId(), 4, R.string.btn_edit);
                        }
                    }
                } else {
                    menu.add(Menu.NONE, view.getId(), 4, R.string.btn_pin_to_top);
                    if (msg.getOwner().equals(account)) {
                        ArrayList<ChatMessage> msgs = new ArrayList<>();
                        msgs.add(msg);
                        if (enableDeleteForEveryone(msgs) && new MsgContentBean(msg.getMsg(), msg.getMsgType()).getForwardFrom().isEmpty() && msg.getFromDevice() != 3) {
                            menu.add(Menu.NONE, view.getId(), 5, R.string.btn_edit);
                        }
                    }
                }
            }
            if (!msg.isReadToDeleteMsg() && !contact.isBotAccount()) {
                menu.add(Menu.NONE, view.getId(), 6, R.string.btn_reminder);
                menu.add(Menu.NONE, view.getId(), 7, R.string.safebox_save);
            }
            // Add-to-post is offered only for message type 0 among these types.
            if (!msg.isReadToDeleteMsg() && !contact.isBotAccount() && msg.getMsgType() == 0) {
                menu.add(Menu.NONE, view.getId(), 8, R.string.text_add_to_post);
            }
            if(!contact.isBotAccount()){
                menu.add(Menu.NONE, view.getId(), 9, R.string.item_read_info);
            }
            menu.add(Menu.NONE, view.getId(), 10, R.string.btn_delete);
        }
    }

    /**
     * Type 2 checks image_path and type 8 checks file_path. Other types, and a null or empty path,
     * report no file.
     */
    private boolean checkHaveFile(ChatMessage message) {
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        if (message.getMsgType() == 2) {
            return msgContentBean.getImage_path() != null && !msgContentBean.getImage_path().isEmpty() && new File(msgContentBean.getImage_path()).exists();
        } else if (message.getMsgType() == 8) {
            return msgContentBean.getFile_path() != null && !msgContentBean.getFile_path().isEmpty() && new File(msgContentBean.getFile_path()).exists();
        } else {
            return false;
        }
    }

    private boolean isSelfMessage(ChatMessage msg) {
        // A message counts as self only when both the owner and the sender UUID match the values
        // stored for this account. A message from the same account with another UUID does not
        // qualify.
        return msg.getOwner().equals(account) && msg.getFrom_uuid().equals(PreferenceUtil.getInstance().getUUID(account));
    }

    private CharSequence getCopyString(String msg){
        CharSequence msgCopy;
        try{
            // The message body is JSON whose "msg" field holds the text. Non-JSON input, or a
            // missing "msg" field, throws, and the catch falls back to the raw string.
            JsonObject jsonObject = jsonParser.parse(msg).getAsJsonObject();
            msgCopy = jsonObject.get("msg").getAsString();
            if(jsonObject.has("parse_mode") && jsonObject.get("parse_mode").getAsString().equals("HTML")){
                // FROM_HTML_MODE_COMPACT needs API 24 (N). Older versions use the one-argument
                // form. Either way, HTML markup is stripped to plain text before copying.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    msgCopy = Html.fromHtml(jsonObject.get("msg").getAsString(), Html.FROM_HTML_MODE_COMPACT).toString();
                } else {
                    msgCopy = Html.fromHtml(jsonObject.get("msg").getAsString()).toString();
                }
            }else if(jsonObject.has("msg")){
                msgCopy = jsonObject.get("msg").getAsString();
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            msgCopy = msg;
        }

        return msgCopy;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Without a long-pressed view there is no message to act on.
        if (menuView == null) {
            return super.onContextItemSelected(item);
        }
        ChatMessage msg = (ChatMessage) menuView.getTag();
        // Items are told apart by comparing titles with localized strings, because every item
        // shares the view's id as its item id. A menu entry must therefore use exactly one of
        // these string resources to be handled.
        if(item.getTitle().equals(getString(R.string.btn_copy))) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip;

            CharSequence text = getCopyString(msg.getMsg());

            clip = ClipData.newPlainText("message", text);

            if (clipboard != null)
                clipboard.setPrimaryClip(clip);
        }else if(item.getTitle().equals(getString(R.string.btn_delete))){
            // Entering delete mode preselects the long-pressed message and reports the selection
            // count to the host.
            adapter.showCheckBox(true);
            adapter.setSelectType(ShareOldMessageAdapter.SelectType.Delete);
            onDeleteCheckBox();
            adapter.addSelectMessage(msg);
            onCheckChange(adapter.getSelectedMessage().size());
            adapter.notifyDataSetChanged();
        }else if(item.getTitle().equals(getString(R.string.btn_resent))){
            long trTime = SyncTimeUtil.getTime();
            // Stamping the current time restarts the 15-minute wait, so resend is not offered
            // again for this message until that window passes.
            msg.setTrTime(trTime);
            dbManager.updateMessageTrTimeById(msg.getId(), trTime);
            SecureCommApplication application = (SecureCommApplication) getApplication();
            RedoHandler.getInstance(account).resentUnsentMessages(false);
            ArrayList<ChatMessage> msgz = new ArrayList<>();
            // After the resend, up to 25 messages are reloaded and the chat room's last message is
            // taken from the final entry of that list. An empty list resets it to -1.
            dbManager.getMessages(contact, 0, 25, msgz);
            updateDisplayCount(msgz.size(), false, true);
            if (msgz.size() > 0) {
                dbManager.updateChatRoomLastMessageIfNewer(dbManager.getChatRoomIdByAccountName(contact.getAccountName()), msgz.get(msgz.size() - 1).getId(), msgz.get(msgz.size() - 1).getServerTime(), msgz.get(msgz.size() - 1).getTrTime());
            } else {
                dbManager.updateChatRoomLastMessage(dbManager.getChatRoomIdByAccountName(contact.getAccountName()), -1L, -1L);
            }
            refreshNoScroll();
        }else if(item.getTitle().equals(getString(R.string.forward))){
            adapter.showCheckBox(true);
            adapter.setSelectType(ShareOldMessageAdapter.SelectType.Forward);
            onForwardCheckBox();
            adapter.addSelectMessage(msg);
            onCheckChange(adapter.getSelectedMessage().size());
            adapter.notifyDataSetChanged();
        }else if(item.getTitle().equals(getString(R.string.btn_reply))){
            onQuoteClick(msg);
        }else if(item.getTitle().equals(getString(R.string.btn_edit))){
            onEditClick(msg);
        }else if(item.getTitle().equals(getString(R.string.btn_pin_to_top))){
            onPinClick(msg);
        }else if(item.getTitle().equals(getString(R.string.btn_reminder))){
            showReminderBottomSheet(msg, contact.getAccountName());
        }else if(item.getTitle().equals(getString(R.string.safebox_save))){
            onSafeBoxClick(msg);
        }else if(item.getTitle().equals(getString(R.string.item_read_info))){
            onMediaDoubleClick(msg);
        }else if(item.getTitle().equals(getString(R.string.text_add_to_post))){
            onAddToPostClick(msg);
        }else if(item.getTitle().equals(getString(R.string.btn_open_video_in))) {
            VideoDownloader.playVideoMsgSelectApp(msg, this);
        }
        return super.onContextItemSelected(item);
    }

    private void onAddToPostClick(ChatMessage msg){
        String roomAccountName = contact.getAccountName();
        String roomId = getRoomIdByUserId(PreferenceUtil.getInstance().getAccountId(account), contact.getUserId());

        // Type 0 is posted directly. Types 2 and 8 use the local file if it exists and otherwise
        // download it first. Other types are ignored.
        switch (msg.getMsgType()){
            case 0:
                addToPost(msg, roomAccountName, roomId);
                break;
            case 2:
            case 8:
                if (checkHaveFile(msg)) {
                    addToPost(msg, roomAccountName, roomId);
                } else {
                    downloadAndAddToPost(msg, roomAccountName, roomId);
                }
                break;
            default:
                break;
        }
    }

    private void downloadAndAddToPost(ChatMessage msg, String roomAccountName, String roomId) {
        // The non-cancelable progress dialog is hidden on failure, and on a successful download
        // once handling has succeeded.
        showNonCancelableProgress();
        if (msg.getMsgType() == 2) {
            JsonObject jsonObject = new JsonParser().parse(msg.getMsg()).getAsJsonObject();
            // A non-empty original_image_url is fetched from S3. Otherwise the image is downloaded
            // by image_key.
            if (jsonObject.has("original_image_url") && !jsonObject.get("original_image_url").getAsString().isEmpty()) {
                FileManager.getInstance().downloadFileFromS3(new AccountManager.OnResponseListener() {
                    long startTime = SyncTimeUtil.getTime();
                    @Override
                    public void onRequestSuccess(Object result) {
                        boolean success = handleDownloadImage(msg, result);
                        runOnUiThread(() -> {
                            if (success) {
                                hideProgressDialog();
                                SecureCommDBManager dbManager = SecureCommDBManager.getInstance(account);
                                ChatMessage messageById = dbManager.getMessageById(msg.getId());
                                addToPost(messageById, roomAccountName, roomId);
                            }
                        });
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        hideProgressDialog();
                        downloadFileFail(msg, e, startTime, this);
                    }
                }, jsonObject.get("original_image_url").getAsString(), null, account);
            } else {
                FileManager.getInstance().downloadFile(new AccountManager.OnResponseListener() {
                    long startTime = SyncTimeUtil.getTime();

                    @Override
                    public void onRequestSuccess(Object result) {
                        boolean success = handleDownloadImage(msg, result);
                        runOnUiThread(() -> {
                            if (success) {
                                hideProgressDialog();
                                SecureCommDBManager dbManager = SecureCommDBManager.getInstance(account);
                                ChatMessage messageById = dbManager.getMessageById(msg.getId());
                                addToPost(messageById, roomAccountName, roomId);
                            }
                        });
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        hideProgressDialog();
                        downloadFileFail(msg, e, startTime, this);
                    }
                }, account, PreferenceUtil.getInstance().getToken(account), jsonObject.get("image_key").getAsString(), jsonObject.get("image_key").getAsString()
                        , null, account);
            }
        } else {
            FileDownloader fileDownloader = new FileDownloader(this, account);
            fileDownloader.downloadFile(msg, new AccountManager.OnResponseListener() {
                long startTime = SyncTimeUtil.getTime();
                @Override
                public void onRequestSuccess(Object result) {
                    // Extraction and copying run on a separate thread, and UI work returns through
                    // runOnUiThread.
                    Thread thread = new Thread(() -> {
                        // This branch is reached with type 8 from onAddToPostClick, but both types
                        // are still handled.
                        if (msg.getMsgType() == 2) {
                            boolean success = handleDownloadImage(msg, result);

                            runOnUiThread(() -> {
                                hideProgressDialog();
                                if (success) {
                                    SecureCommDBManager dbManager = SecureCommDBManager.getInstance(account);
                                    ChatMessage messageById = dbManager.getMessageById(msg.getId());
                                    addToPost(messageById, roomAccountName, roomId);
                                }
                            });
                        } else if (msg.getMsgType() == 8) {
                            boolean success = handleDownloadFile(msg, result);

                            runOnUiThread(() -> {
                                if (success) {
                                    hideProgressDialog();
                                    SecureCommDBManager dbManager = SecureCommDBManager.getInstance(account);
                                    ChatMessage messageById = dbManager.getMessageById(msg.getId());
                                    addToPost(messageById, roomAccountName, roomId);
                                }
                            });
                        }
                    });
                    thread.start();
                }

                @Override
                public void onRequestFail(Exception e) {
                    hideProgressDialog();
                    downloadFileFail(msg, e, startTime, this);
                }
            }, null);
        }
    }

    private boolean handleDownloadImage(ChatMessage msg, Object result) {
        boolean success = false;
        try {
            // The image fields are read from getOriMsg(), while file messages read getMsg().
            JsonObject jsonImg = new JsonParser().parse(msg.getOriMsg()).getAsJsonObject();
            if (jsonImg.has("zip_password")) {
                ZipUtil.extractAll((String) result, result + "_folder", jsonImg.get("zip_password").getAsString());
                File tempFile = new File(result + "_folder");
                // Only the first entry of the extracted folder is used, so the archive is expected
                // to hold one file. An empty folder throws here and the method returns false.
                String path1 = tempFile.list()[0];
                File imageFile = new File(tempFile, path1);

                String path = ConstantUtil.getFilePath(account, "download");
                // The extracted image is copied into the app-private download directory for this
                // account, then the extracted entry is removed.
                File folder = getDir(path, MODE_PRIVATE);
                File src = new File(folder, path1);
                try {
                    DataGenerator.copyFilePath(imageFile, src);
                    jsonImg.addProperty("image_path", src.getAbsolutePath());
                    if (imageFile.exists()) {
                        imageFile.delete();
                    }
                    new File(result.toString()).deleteOnExit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // An image without zip_password is stored as downloaded, and its downloaded path
                // becomes image_path.
                jsonImg.addProperty("image_path", result.toString());
            }
            // The updated JSON is written back to the database. Callers re-read the message by id
            // so that addToPost sees the new path.
            dbManager.updateMessageById(msg.getId(), jsonImg.toString());
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    private boolean handleDownloadFile(ChatMessage msg, Object result) {
        boolean success = false;
        if (msg.getOwner().equals(account)) {
            try {
                JsonObject jsonFile = new JsonParser().parse(msg.getMsg()).getAsJsonObject();
                String file_name = jsonFile.get("file_name").getAsString();
                String zip_password = jsonFile.get("zip_password").getAsString();
                ZipUtil.extractAll((String) result, result + "_folder", zip_password);
                File tempFile = new File(result + "_folder");
                String path1 = tempFile.list()[0];
                File zipFile = new File(tempFile, path1);
                // The downloaded archive is removed only when the process exits.
                new File(result.toString()).deleteOnExit();
                // The extension is the segment after the last dot of file_name. For
                // "report.final.pdf" the extracted file is copied to "<entry>.pdf", and the
                // unsuffixed copy is deleted.
                if (file_name.indexOf(".") > 0) {
                    String[] array = file_name.split("\\.");
                    Files.copy(zipFile, new File(zipFile.getAbsolutePath() + "." + array[array.length - 1]));
                    jsonFile.addProperty("file_path", zipFile.getAbsolutePath() + "." + array[array.length - 1]);
                    zipFile.delete();
                } else {
                    jsonFile.addProperty("file_path", zipFile.getAbsolutePath());
                }
                dbManager.updateMessageById(msg.getId(), jsonFile.toString());
                success = true;
            } catch (ZipException e) {
                e.printStackTrace();
                // This method is also reached from a worker thread, so the toast is posted to the
                // UI thread.
                runOnUiThread(() -> {
                    showToast(R.string.info_service_error, 0);
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                JsonObject jsonFile = new JsonParser().parse(msg.getMsg()).getAsJsonObject();
                String file_name = jsonFile.get("file_name").getAsString();
                String zip_password = jsonFile.get("zip_password").getAsString();

                ZipUtil.extractAll((String) result, result + "_folder", zip_password);

                File downloadFile = new File(result + "_folder");
                File tempFile = new File(downloadFile, downloadFile.list()[0]);

                // indexOf(".") > 0 treats a name that starts with a dot, such as ".env", as having
                // no extension. Otherwise the last dot segment becomes the suffix, so "a.tar.gz"
                // gives "gz".
                if(file_name.indexOf(".") > 0) {
                    String[] array = file_name.split("\\.");
                    String orig_path = jsonFile.get("ori_path").getAsString();
                    // The ori_path from the message is copied to only when it resolves inside the
                    // parent of the extraction folder. A path such as "../../x" falls outside that
                    // directory and takes the else branch instead.
                    if(!orig_path.isEmpty() && isInsideFolder(downloadFile.getAbsoluteFile().getParentFile(), new File(orig_path))){
                        Files.copy(tempFile, new File(orig_path));
                    }else{
                        Files.copy(tempFile, new File(tempFile.getAbsolutePath() + "." + array[array.length - 1]));
                    }
                    jsonFile.addProperty("file_path", tempFile.getAbsolutePath() + "." + array[array.length - 1]);
                    tempFile.delete();
                }else{
                    jsonFile.addProperty("file_path", tempFile.getAbsolutePath());
                }
                dbManager.updateMessageById(msg.getId(), jsonFile.toString());
                success = true;
            } catch (ZipException e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    showToast(R.string.info_service_error, 0);
                });
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The downloaded archive is scheduled for deletion whether extraction succeeded or
                // not.
                new File((String) result).deleteOnExit();
            }
        }
        return success;
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        if (folder == null) {
            return false;
        }
        // The separator is appended so a sibling whose name merely shares the prefix does not
        // match. For example, base "/data/dl/" rejects "/data/dl2/x", which a bare "/data/dl"
        // prefix would accept. Canonical paths resolve ".." and symlinks before the comparison.
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

}
