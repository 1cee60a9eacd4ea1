package com.cymevia.securecomm.ui2.view;
import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.JsonObject;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.message.SendMessageManager;
import com.cymevia.securecomm.message.SetReadBean;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui2.presenter.MessagesController;
import com.cymevia.securecomm.ui2.view.adapter.GroupChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.paho.client.mqttv3.MqttCallback;

/**
 * Group chat screen. Handles muting, read receipts, saving media to shared storage and the
 * permission checks in front of each action. The group shown is held in groupInfo.
 */
public class GroupChatRoomActivity extends BaseChatRoomActivity implements
        View.OnClickListener,
        MqttCallback,
        AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener,
        OnMediaClickListener,
        SendMessageCallBack,
        OnPinMessageClickListener,
        CalendarView.OnCalendarSelectListener,
        CalendarView.OnCalendarInterceptListener,
        CalendarView.OnMonthChangeListener,
        WebSocketManager.OnWebSocketMessageArriveListener,
        GroupChatMessageAdapter.EventListener {

    private static final String TAG = GroupChatRoomActivity.class.getSimpleName();

    public GroupInfo groupInfo;

    private View bottomSheet;
    private BottomSheetBehavior mBehavior;
    private BottomSheetDialog mBottomSheetDialog;

    private TextView textMute;
    private LottieAnimationView lottieAnimationView;
    private LottieAnimationView specialEffectsView;

    private SecureCommDBManager dbManager;
    private SendMessageManager sendMessageManager;

    private void showNoKeyDialog() {
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(getString(R.string.no_key_friend))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();

    }
    /**
     * Request code 37 identifies the post result when it comes back.
     */
    private void createPostAction() {
        Intent intent = new Intent(GroupChatRoomActivity.this, CreatePostActivity.class);
        intent.putExtra("EXTRA_ROOM_ID", String.valueOf(groupInfo.getId()));
        intent.putExtra("EXTRA_POST_TARGET", groupInfo.getGroupName());
        goActivityForResult(intent, 37);
    }

    private void goKanBan() {
        Intent intent = new Intent(mActivity, KanbanBoardActivity.class);
        intent.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, String.valueOf(groupInfo.getId()));
        intent.putExtra(KanbanBoardActivity.PARAM_IS_GROUP, true);
        intent.putExtra(KanbanBoardActivity.PARAM_GROUP_NAME, groupInfo.getGroupName());
        // The menu is reset to Normal before leaving, so it is closed when the user comes back.
        showMenu(MenuState.Normal);
        startActivity(intent);
    }

    private void goKanBanAndCreateCard(GroupChatMessage message) {
        Intent intent = new Intent(mActivity, KanbanBoardActivity.class);
        intent.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, String.valueOf(groupInfo.getId()));
        intent.putExtra(KanbanBoardActivity.PARAM_GROUP_NAME, groupInfo.getGroupName());
        intent.putExtra(KanbanBoardActivity.PARAM_CREATE_CARD_DIRECTLY, true);
        // The message travels inside the intent, so it must stay Serializable or Parcelable.
        intent.putExtra("EXTRA_KANBAN_MESSAGE", message);
        showMenu(MenuState.Normal);
        startActivity(intent);
    }

    /**
     * Typing notices go out only when no-read mode is off, the group has at most 100 members and
     * the relation is 1.
     */
    @Override
    protected void sendIsTypingMessage() {
        if(!getIsNoReadEnable()
                && groupInfo.getMemberCount() <= 100
                && groupInfo.getRelation() == 1) {
            WebSocketManager.getInstance(account).sendTypingMsg(WebSocketManager.CHATROOM_TYPE1,
                    groupInfo.getId());
        }
    }
    /**
     * Lets the user pick a custom mute length of up to 30 days 23 hours 59 minutes. That is
     * 2,678,340,000 ms, which needs long math and is done with long literals.
     */
    private void showCustomTimeSelector() {
        final View view = getLayoutInflater().inflate(R.layout.delete_time_picker, null);

        NumberPicker dayPicker = view.findViewById(R.id.numberPicker1);
        NumberPicker hourPicker = view.findViewById(R.id.numberPicker2);
        NumberPicker minutePicker = view.findViewById(R.id.numberPicker3);

        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(30);
        dayPicker.setDisplayedValues(Tools.getNumberDisplayStr(31));

        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setDisplayedValues(Tools.getNumberDisplayStr(24));

        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setDisplayedValues(Tools.getNumberDisplayStr(60));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.btn_cutomize));
        builder.setView(view);
        builder.setCancelable(false)
                .setPositiveButton(getString(R.string.btn_done), (dialog, which) -> {
                    long day = dayPicker.getValue();
                    long hour = hourPicker.getValue();
                    long minute = minutePicker.getValue();
                    // All zeros is cancelled rather than passed on, because 0 would unmute the
                    // group.
                    if(day == 0 && hour == 0 && minute == 0) dialog.cancel();
                    else updateKeepMuteMillisecond(day * 86400000L + hour * 3600000L + minute * 60000L);
                })
                .setNegativeButton(getString(R.string.btn_cancel), (dialog, which) -> dialog.cancel());

        AlertDialog alert = builder.create();
        alert.show();


        // Button colors are set after show(), since AlertDialog buttons do not exist before then.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
    }

    /**
     * Collapses the persistent sheet if it is expanded, then opens the mute choices as a separate
     * dialog.
     */
    private void showMuteBottomSheet() {
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        View view = getLayoutInflater().inflate(R.layout.mute_sheet_list, null);
        view.findViewById(R.id.lyt30Minutes).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(30 * 60 * 1000);
        });

        view.findViewById(R.id.lyt2Hours).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(2 * 60 * 60 * 1000);
        });

        view.findViewById(R.id.lyt8Hours).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            // 8 * 60 * 60 * 1000 = 28,800,000 still fits in an int.
            updateKeepMuteMillisecond(8 * 60 * 60 * 1000);
        });

        view.findViewById(R.id.lytCustomize).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            showCustomTimeSelector();
        });

        view.findViewById(R.id.lytUntilTurnBackOn).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(-1);
        });
        view.findViewById(R.id.lytCancel).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);

        if (Build.VERSION.SDK_INT >= 21) {
            if(mBottomSheetDialog.getWindow() != null) {
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        mBottomSheetDialog.show();
        // The field is cleared on dismiss, so every option checks for null before dismissing.
        mBottomSheetDialog.setOnDismissListener(dialogInterface -> mBottomSheetDialog = null);
    }

    /**
     * The argument encodes the mute mode. -1 mutes until turned back on, 0 unmutes, and any other
     * value is a duration in ms from now. Example: 30 minutes stores the synced time plus
     * 1,800,000 as the deadline.
     */
    private void updateKeepMuteMillisecond(long mute) {
        if (mute == -1) {
            // The indefinite mode relies only on the mute flag, so the deadline is cleared.
            groupInfo.setKeepMuteMillisecond(0); //Mute Until Turn Back On only set isMute, so set KeepMuteMillisecond 0
            groupInfo.setMute(true);
        } else if (mute == 0) {
            groupInfo.setKeepMuteMillisecond(0);
            groupInfo.setMute(false);
        }
        else {
            long keep_mute = mute + SyncTimeUtil.getTime();
            groupInfo.setKeepMuteMillisecond(keep_mute);
            groupInfo.setMute(false);
        }
        // The button label is taken from Tools.isMute rather than the argument, so timed mutes
        // also show as muted.
        if (Tools.isMute(groupInfo)) {
            textMute.setText(R.string.btn_unmute);
            showEnableMuteImgBtn();
        } else {
            textMute.setText(R.string.btn_mute);
            showDisableMuteImgBtn();
        }

        showNoDisturbIcon(getNoDisturbIconType(groupInfo));
        // Saved only after the UI is updated. The database write uses the same groupInfo instance.
        SecureCommDBManager.getInstance(account).updateGroupKeepMuteMillisecond(groupInfo);
    }
    private void galleryAddPic(File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.parse(file.getAbsolutePath());
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * A GIF at the message's GIF path is preferred over the still image. Otherwise ".jpg" is
     * appended unless the name already contains ".jpg" anywhere.
     */
    private void saveImage(GroupChatMessage message) {
        MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType());
        String path = bean.getImage_path();
        String gif_path = bean.getGif_path();

        File preExistingFile = new File(path);
        File gif_PreExistingFile = new File(gif_path);
        String newName;
        File destFile;

        if (gif_PreExistingFile.exists()) {
            newName = gif_PreExistingFile.getName();
            destFile = new File(Tools.getAlbumStorageDir(getString(R.string.app_name)), newName);
            preExistingFile = gif_PreExistingFile;
        } else {
            String name = preExistingFile.getName();
            if (!name.contains(".jpg")) {
                name = name + ".jpg";
            }
            newName = name;
            destFile = new File(Tools.getAlbumStorageDir(getString(R.string.app_name)), newName);
        }

        // The copy is written to the app album folder under the same name. The success toast comes
        // from the scan callback, so it only appears once the scan finishes.
        if (VideoDownloader.isExternalStorageWritable()) {
            DataGenerator.copyFilePathGallery(preExistingFile, destFile, GroupChatRoomActivity.this);

            String extension = MimeTypeMap.getFileExtensionFromUrl(destFile.getAbsolutePath());
            String mimetype = null;
            // A null MIME type is passed through as is; the scanner then infers it from the
            // extension.
            if (extension != null) {
                mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }

            try {
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{destFile.getAbsolutePath()}, new String[]{mimetype},
                        (path1, uri) -> showSavedSuccessfullyToast());

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Toast.makeText(GroupChatRoomActivity.this, "External Storage is Not Available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * If the video is not on disk yet, a download starts and nothing is copied this time.
     */
    private void saveVideo(GroupChatMessage message) {
        MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType());
        String video_path = bean.getVideo_path();

        File preExistingFile = new File(video_path);
        if (!preExistingFile.exists()) {
            VideoDownloader downloader = new VideoDownloader(this);
            downloader.downloadVideoNew(message);
            return;
        }
        String newName = preExistingFile.getName();
        // ".mp4" is added unless the name already contains it.
        if (!newName.contains(".mp4")) {
            newName = newName + ".mp4";
        }
        File destFile = new File(Tools.getAlbumStorageDir(getString(R.string.app_name)), newName);

        if (preExistingFile.exists() && VideoDownloader.isExternalStorageWritable()) {
            DataGenerator.copyFilePathGallery(preExistingFile, destFile, GroupChatRoomActivity.this);

            String extension = MimeTypeMap.getFileExtensionFromUrl(destFile.getAbsolutePath());
            String mimetype = null;
            if (extension != null) {
                mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            try {
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{destFile.getAbsolutePath()}, new String[]{mimetype},
                        (path12, uri) -> showSavedSuccessfullyToast());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If the file is not on disk yet, a download starts and nothing is copied this time.
     */
    private void saveFile(GroupChatMessage message) {
        MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType());
        String file_path = bean.getFile_path();
        File preExistingFile = new File(file_path);

        if (!preExistingFile.exists()) {
            FileDownloader downloader = new FileDownloader(this, account);
            downloader.downloadFileNew(message);
            return;
        }

        File destinFolder =  Tools.getDownloadStorageDir(getString(R.string.app_name));

        String fileName = preExistingFile.getName();
        String base = FilenameUtils.getBaseName(fileName);
        String extension = FilenameUtils.getExtension(fileName);

        String newFileName;
        if (!extension.isEmpty()) {
            newFileName = base + "." + extension;
        } else {
            newFileName = base;
        }

        File destFile = new File(destinFolder, newFileName);
        int count = 0;

        // Never overwrites an existing download. Numbering starts at 0, so "a.pdf" becomes
        // "a(0).pdf" and then "a(1).pdf". A name with no extension gets only the suffix, e.g.
        // "a(0)".
        while (destFile.exists()) {
            if (!extension.isEmpty()) {
                newFileName = base + "(" + count + ")." + extension;
            } else {
                newFileName = base + "(" + count + ")";
            }
            destFile = new File(destinFolder, newFileName);
            count++;
        }

        if (preExistingFile.exists() && VideoDownloader.isExternalStorageWritable()) {
            DataGenerator.copyFilePath(preExistingFile, destFile);
            showSavedSuccessfullyToast();
        }
    }

    public void freeCallAction(final Contact contact, final boolean isVideo) {
        // Request code 1. The call starts only when permission is already held, not from this
        // request.
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            // useOutsideApp is set before the system permission dialog takes the foreground. Every
            // permission request here does the same.
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO}, 1);
        } else {
            goFreeCallActivity(contact, isVideo);
        }
    }

    private void takePhotoAction() {
        // Request code 7.
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 7);
        } else {
            takePhoto();
        }
    }

    private void recordVideoAction() {
        // Request code 2.
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO}, 2);
        } else {
            recordVideo();
        }
    }

    private void sendVideoAction(String filePath, boolean needToSendDirect) {
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
        } else {
            sendVideo(filePath, needToSendDirect);
        }
    }

    private void saveImageAction(GroupChatMessage message) {
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
        } else {
            saveImage(message);
        }
    }

    private void saveVideoAction(GroupChatMessage message) {
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        } else {
            saveVideo(message);
        }
    }

    private void saveFileAction(GroupChatMessage message) {
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        } else {
            saveFile(message);
        }
    }

    @Override
    protected void goFreeCall(boolean isVideo) {
        // Request code 0. When permissions are held, the group call goes through a confirm dialog
        // first.
        if (PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            showGroupCallConfirmDialog();
            showMenu(MenuState.Normal);
        } else {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO}, 0);
        }
    }

    @Override
    public void onShowContactCard(Contact contact) {
        // Posted to the UI thread so the card can be requested from any thread.
        runOnUiThread(() -> {
            if (!groupInfo.isPrivateMessagePermission()) {
                Tools.isAdmin(groupInfo, account);
            }
            showContactCard(contact);
        });
    }

    @Override
    public void onShowShareFunctionBottomSheet(GroupChatMessage message) {
        showShareFunctionBottomSheet(message);
    }

    @Override
    public void onShowLottieAnimation(String animationFile) {
        if (lottieAnimationView != null) {
            // Only these two bundled animations are played; any other name is ignored. Progress is
            // reset so a repeat plays from the start.
            switch (animationFile) {
                case "birthday.json":
                    lottieAnimationView.setAnimation("birthday.json");
                    lottieAnimationView.setProgress(0.0f); // reset to start
                    lottieAnimationView.playAnimation();
                    break;
                case "love.json":
                    lottieAnimationView.setAnimation("love.json");
                    lottieAnimationView.setProgress(0.0f); // reset to start
                    lottieAnimationView.playAnimation();
                    break;
            }
        }
    }

    @Override
    public void onShowSpecialEffect(String animationFilePath) {
        // An empty path is ignored.
        if (specialEffectsView != null && !animationFilePath.isEmpty()) {
            specialEffectsView.setAnimation(animationFilePath);
            specialEffectsView.setProgress(0.0F); // reset to start
            specialEffectsView.playAnimation();
        }
    }

    /**
     * Sends the user's read receipt for this group. Only runs when the relation is 1. Any
     * exception is caught and only logged, so a failed publish never reaches the caller.
     */
    @Override
    public void onPublishReadCountMessage(boolean isNeedSync, final List<GroupChatMessage> objectList, int firstVisibleItem){
        try {
            if (groupInfo.getRelation() != 1) {
                return;
            }

            boolean isNoRead = getIsNoReadEnable();
            int index = -1;
            int type = 1;
            long publishReadCountTime = 0;
            boolean autoBurn = true;

            // Scans from the first visible row to the end of the list. Other users' messages with
            // a read count of 0 are marked read locally. index only records that at least one such
            // message exists; it holds firstVisibleItem, not the row found.
            if (isNeedSync && firstVisibleItem > -1) {
                for (int i = firstVisibleItem; i < objectList.size(); i++) {
                    GroupChatMessage item = objectList.get(i);
                    if (!item.getOwner().equals(account)
                            && item.getReadCount() == 0) {
                        index = firstVisibleItem;
                        item.setReadCount(1);
                        // Messages of type 1 and 100 are marked read but do not move the receipt
                        // time forward.
                        if (item.getMsgType() != 1
                                && item.getMsgType() != 100) {
                            if (item.getServerTime() > publishReadCountTime) {
                                publishReadCountTime = item.getServerTime();
                            }
                        }
                    }
                }
            }

            // The receipt time is the later of the synced clock and the newest counted server
            // time. Example: with the clock at 5000 and a message at 5200, 5200 is used.
            long currentTime = SyncTimeUtil.getTime();
            if (currentTime > publishReadCountTime) {
                publishReadCountTime = currentTime;
            }

            // update db read time:
            autoBurn = dbManager.updateGroupBurnTime(groupInfo.getId(), publishReadCountTime, autoBurn);

            // publish read count
            if (index > -1) {
                // The database read state and the network receipt are only updated when this pass
                // marked something new.
                dbManager.updateSelfGroupMessageRead(groupInfo.getId(), publishReadCountTime, true);

                boolean is100Member = groupInfo.getMemberCount() > 100;

                JsonObject content = new JsonObject();
                content.addProperty("user_id", account);
                content.addProperty("display_name", PreferenceUtil.getInstance().getNickName(account));
                content.addProperty("type", 11);
                content.addProperty("from", 0);
                content.addProperty("time", publishReadCountTime);
                content.addProperty("receiver", "*");
                content.addProperty("send_time", SyncTimeUtil.getTime());

                SetReadBean readBean = new SetReadBean(String.format("chatroom/%s/MessageBox", groupInfo.getId()),
                        "*", publishReadCountTime, content.toString());
                // Send mode is 1 when no-read mode is on. Otherwise it is 2 for groups over 100
                // members and 0 for the rest.
                sendMessageManager.sendReadTime(readBean, isNoRead ? type : is100Member ? 2 : 0);
            }
            // autoBurn comes back from the burn-time update. When true, expired messages are
            // cleared and the list is reloaded.
            if (autoBurn) {
                onTriggerRefresh();
            }
        } catch (Exception e) {
            Log.d(TAG,"publish error");
        }
    }

    @Override
    public void onTriggerRefresh() {
        MessagesController.getInstance(account).updateOverTimeGroupMessage(groupInfo.getId());
        refreshTargetMessageList();
    }

    @Override
    protected void handleQuickChatSearchAction() {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
    }

    /**
     * Returns false until groupInfo is set. Groups are matched by id with equals, not by instance.
     */
    @Override
    protected boolean isCurrentChatroom(Object target) {
        return target instanceof GroupInfo
                && groupInfo != null
                && ((GroupInfo) target).getId().equals(groupInfo.getId());
    }

}
