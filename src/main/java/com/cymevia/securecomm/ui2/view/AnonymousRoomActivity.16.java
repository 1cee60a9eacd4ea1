package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.content.Context;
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
import android.widget.Button;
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

public class AnonymousRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener, GroupChatMessageAdapter.EventListener {

    private static final String TAG;
    public GroupInfo groupInfo;
    private TextView textMute;
    private BottomSheetBehavior mBehavior;
    private BottomSheetDialog mBottomSheetDialog;
    private View bottomSheet;

    private SecureCommDBManager dbManager;
    private LottieAnimationView lottieAnimationView;
    private LottieAnimationView specialEffectsView;
    private SendMessageManager sendMessageManager;

    private void goKanBan() {
        Intent intent = new Intent(mActivity, KanbanBoardActivity.class);
        intent.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, String.valueOf(groupInfo.getId()));
        intent.putExtra(KanbanBoardActivity.PARAM_IS_GROUP, true);
        intent.putExtra(KanbanBoardActivity.PARAM_GROUP_NAME, groupInfo.getGroupName());
        // The menu is returned to Normal before the board opens.
        showMenu(BaseChatRoomActivity.MenuState.Normal);
        startActivity(intent);
    }

    private void goKanBanAndCreateCard(GroupChatMessage message) {
        Intent intent = new Intent(mActivity, KanbanBoardActivity.class);
        intent.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, String.valueOf(groupInfo.getId()));
        intent.putExtra(KanbanBoardActivity.PARAM_GROUP_NAME, groupInfo.getGroupName());
        intent.putExtra(KanbanBoardActivity.PARAM_CREATE_CARD_DIRECTLY, true);
        // The message travels as an extra, so GroupChatMessage must stay Serializable or
        // Parcelable for this to compile.
        intent.putExtra("EXTRA_KANBAN_MESSAGE", message);
        showMenu(BaseChatRoomActivity.MenuState.Normal);
        startActivity(intent);
    }

    @Override
    protected void sendIsTypingMessage() {

        // No typing notice is sent when no-read is enabled, the room has more than 100 members, or
        // the relation is not 1.
        if (getIsNoReadEnable() || groupInfo.getMemberCount() > 100 || groupInfo.getRelation() != 1) {
            return;
        }
        WebSocketManager.getInstance(account).sendTypingMsg(WebSocketManager.CHATROOM_TYPE1, groupInfo.getId());
    }

    /**
     * Asks for a custom mute length of 0–30 days, 0–23 hours and 0–59 minutes. The dialog cannot
     * be dismissed by tapping outside it.
     */
    private void showCustomTimeSelector() {

        final View dialogView = getLayoutInflater().inflate(R.layout.delete_time_picker, null);

        final NumberPicker numberPickerDay = dialogView.findViewById(R.id.numberPicker1);
        final NumberPicker numberPickerHour = dialogView.findViewById(R.id.numberPicker2);
        final NumberPicker numberPickerMinute = dialogView.findViewById(R.id.numberPicker3);


        numberPickerDay.setMinValue(0);
        numberPickerDay.setMaxValue(30);
        numberPickerDay.setDisplayedValues(Tools.getNumberDisplayStr(31));
        numberPickerHour.setMinValue(0);
        numberPickerHour.setMaxValue(23);
        numberPickerHour.setDisplayedValues(Tools.getNumberDisplayStr(24));
        numberPickerMinute.setMinValue(0);
        numberPickerMinute.setMaxValue(59);
        numberPickerMinute.setDisplayedValues(Tools.getNumberDisplayStr(60));

        AlertDialog.Builder builder = new AlertDialog.Builder(AnonymousRoomActivity.this);
        //set title for alert dialog
        builder.setTitle(getString(R.string.btn_cutomize));
        //set content view for alert dialog
        builder.setView(dialogView);
        //performing positive action
        builder.setCancelable(false).setPositiveButton(getString(R.string.btn_done), (dialog, which) -> {
            long day = numberPickerDay.getValue();
            long hour = numberPickerHour.getValue();
            long minute = numberPickerMinute.getValue();
            // An all-zero pick only closes the dialog and leaves the mute state unchanged, so this
            // dialog never passes 0 (unmute) to updateKeepMuteMillisecond.
            if (day == 0 && hour == 0 && minute == 0) {
                dialog.cancel();
            } else {
                // Fields are long, so the sum cannot overflow int: 30 days gives 2,592,000,000 ms,
                // above the int maximum. For example, 1 day 2 hours 5 minutes gives 86,400,000 +
                // 7,200,000 + 300,000 = 93,900,000 ms.
                long delay = day * 24 * 60 * 60 * 1000 + hour * 60 * 60 * 1000 + minute * 60 * 1000;
                updateKeepMuteMillisecond(delay);
            }
        }).setNegativeButton(getString(R.string.btn_cancel), (dialog, which) -> dialog.cancel());

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // getButton returns buttons only after show(), so the colors must be set after this point.
        Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));

        Button pbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
    }

    private void showMuteBottomSheet() {
        // get the bottom sheet behavior
        mBehavior = BottomSheetBehavior.from(bottomSheet);

        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        final View view = getLayoutInflater().inflate(R.layout.mute_sheet_list, null);

        view.findViewById(R.id.lyt30Minutes).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            // 30 min = 1,800,000 ms. The 2 h (7,200,000) and 8 h (28,800,000) values also fit in
            // int.
            updateKeepMuteMillisecond(30 * 60 * 1000);
        });

        view.findViewById(R.id.lyt2Hours).setOnClickListener(view12 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(2 * 60 * 60 * 1000);
        });

        view.findViewById(R.id.lyt8Hours).setOnClickListener(view13 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(8 * 60 * 60 * 1000);
        });

        view.findViewById(R.id.lytCustomize).setOnClickListener(view14 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }

            showCustomTimeSelector();

        });

        view.findViewById(R.id.lytUntilTurnBackOn).setOnClickListener(view15 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            // -1 selects mute until turned back on.
            updateKeepMuteMillisecond(-1);
        });

        view.findViewById(R.id.lytCancel).setOnClickListener(view16 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);


        if (Build.VERSION.SDK_INT >= 21) {
            if(mBottomSheetDialog.getWindow() != null) {
                mBottomSheetDialog.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        mBottomSheetDialog.show();
        // Set after show(). The field is cleared on dismiss, which is why each item listener
        // checks for null before dismissing.
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }

    /**
     * period -1 mutes with no end time (keep time 0, mute flag true). Exactly 0 unmutes. Any other
     * value is a duration that is stored as an absolute end time on the synced clock, with the
     * mute flag false. The label and icons are refreshed before the result is written to the
     * database.
     */
    private void updateKeepMuteMillisecond(long period) {
        if (period == -1) {
            groupInfo.setKeepMuteMillisecond(0);
            groupInfo.setMute(true);
        } else if (period == 0) {
            groupInfo.setKeepMuteMillisecond(0);
            groupInfo.setMute(false);
        } else {
            // For example, 30 minutes at synced time T stores T + 1,800,000.
            long muteTime = period + SyncTimeUtil.getTime();
            groupInfo.setKeepMuteMillisecond(muteTime);
            groupInfo.setMute(false);
        }

        if (Tools.isMute(groupInfo)) {
            textMute.setText(R.string.btn_unmute);
            showEnableMuteImgBtn();
        } else {
            textMute.setText(R.string.btn_mute);
            showDisableMuteImgBtn();
        }
        showNoDisturbIcon(getNoDisturbIconType(groupInfo));
        SecureCommDBManager.getInstance(account).updateGroupKeepMuteMillisecond(groupInfo);
    }

    private void galleryAddPic(File f) {
        Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        Uri contentUri = Uri.parse(f.getAbsolutePath());
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    private void saveImage(GroupChatMessage message) {
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        String imagePath = msgContentBean.getImage_path();
        String gifPath = msgContentBean.getGif_path();
        File filePath = new File(imagePath);
        File fileGif = new File(gifPath);
        File fileSource;

        String fileName;
        // If the GIF file exists, it is saved in preference to the still image, and its name is
        // kept unchanged.
        if (fileGif.exists()) {
            fileSource = fileGif;
            fileName = fileGif.getName();
        } else {
            fileSource = filePath;

            fileName = filePath.getName();
            // Any name that contains ".jpg" anywhere is kept as is. Otherwise ".jpg" is appended.
            if (!fileName.contains(".jpg")) {
                fileName = fileName + ".jpg";
            }
        }

        File fileOut = new File(Tools.getAlbumStorageDir(getString(R.string.app_name)), fileName);
        if (VideoDownloader.isExternalStorageWritable()) {
            DataGenerator.copyFilePathGallery(fileSource, fileOut, this);
            String fileNameOut = fileOut.getAbsolutePath();
            String extension = MimeTypeMap.getFileExtensionFromUrl(fileNameOut);
            // mimeType stays null when the extension is not recognised.
            String mimeType = null;
            if (extension != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            try {
                final Context context = this.getApplicationContext();
                MediaScannerConnection.scanFile(
                        context,
                        new String[]{fileOut.getAbsolutePath()},
                        new String[]{mimeType},
                        (path, uri) -> showSavedSuccessfullyToast());

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Only image saving reports unwritable storage. Video and file saves return silently
            // in that case.
            Toast.makeText(this, "External Storage is Not Available", Toast.LENGTH_SHORT).show();
        }
    }

    private void saveVideo(GroupChatMessage message) {
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        String videoPath = msgContentBean.getVideo_path();
        File fileOrg = new File(videoPath);
        // If the video is not on the device, it is downloaded instead, and nothing is copied in
        // this call.
        if (!fileOrg.exists()) {
            VideoDownloader videoDownloader = new VideoDownloader(this);
            videoDownloader.downloadVideoNew(message);
        } else {
            String fileName = fileOrg.getName();
            if (!fileName.contains(".mp4")) {
                fileName = fileName + ".mp4";
            }

            File fileOut = new File(Tools.getAlbumStorageDir(getString(R.string.app_name)), fileName);

            if (fileOrg.exists()) {
                if (VideoDownloader.isExternalStorageWritable()) {
                    DataGenerator.copyFilePathGallery(fileOrg, fileOut, this);
                    String fileNameOut = fileOut.getAbsolutePath();
                    String extension = MimeTypeMap.getFileExtensionFromUrl(fileNameOut);
                    String mimeType = null;
                    if (extension != null) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }
                    try {
                        final Context context = this.getApplicationContext();

                        MediaScannerConnection.scanFile(
                                context,
                                new String[]{fileOut.getAbsolutePath()},
                                new String[]{mimeType},
                                (path, uri) -> showSavedSuccessfullyToast());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void saveFile(GroupChatMessage message) {
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        String filePath = msgContentBean.getFile_path();
        File fileOrg = new File(filePath);
        // If the file is not on the device, it is downloaded instead, and nothing is copied in
        // this call.
        if (!fileOrg.exists()) {
            FileDownloader fileDownloader = new FileDownloader(this, account);
            fileDownloader.downloadFileNew(message);
        } else {
            File downloadsDir = Tools.getDownloadStorageDir(getString(R.string.app_name));

            String fileName = fileOrg.getName();
            String baseName = FilenameUtils.getBaseName(fileName);
            String extension = FilenameUtils.getExtension(fileName);
            String outPutFileName;
            // FilenameUtils returns an empty extension when there is none, so no trailing dot is
            // added.
            if (extension.isEmpty()) {
                outPutFileName = baseName;
            } else {
                outPutFileName = baseName + "." + extension;
            }
            File fileOut = new File(downloadsDir, outPutFileName);
            int count = 0;
            // Picks the first free name in the downloads folder. If "report.pdf" exists, it tries
            // "report(0).pdf", then "report(1).pdf", and so on. A name with no extension gets the
            // suffix with no dot.
            while (fileOut.exists()) {
                if (extension.isEmpty()) {
                    outPutFileName = baseName + "(" + count + ")";
                } else {
                    outPutFileName = baseName + "(" + count + ")" + "." + extension;
                }
                fileOut = new File(downloadsDir, outPutFileName);
                count++;
            }

            if (fileOrg.exists()) {
                if (VideoDownloader.isExternalStorageWritable()) {
                    DataGenerator.copyFilePath(fileOrg, fileOut);
                    showSavedSuccessfullyToast();
                }
            }
        }
    }

    public void freeCallAction(Contact contact, boolean isVideo) {
        // Request code 1. Each action uses its own code: 0 group call, 2 record video, 7 take
        // photo. 4 is shared by send video and save image, and 3 by save video and save file.
        // useOutsideApp is set before the permission dialog opens.
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                    1);
        } else {
            goFreeCallActivity(contact, isVideo);
        }
    }

    private void takePhotoAction() {
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    7);
        } else {
            takePhoto();
        }
    }

    private void recordVideoAction() {
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                    2);
        } else {
            recordVideo();
        }
    }

    private void sendVideoAction(String message, boolean isNoBurnAfterRead) {
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    4);
        } else {
            sendVideo(message, isNoBurnAfterRead);
        }
    }

    private void saveImageAction(GroupChatMessage message) {
        // Shares request code 4 with sendVideoAction, so the result code alone cannot tell the two
        // apart.
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    4);
        } else {
            saveImage(message);
        }
    }

    private void saveVideoAction(GroupChatMessage message) {
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3);
        } else {
            saveVideo(message);
        }
    }

    private void saveFileAction(GroupChatMessage message) {
        // Shares request code 3 with saveVideoAction.
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3);
        } else {
            saveFile(message);
        }
    }

    @Override
    protected void goFreeCall(boolean isVideo) {
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                    0);
        } else {
            // The menu is reset only after the call confirmation dialog has been requested.
            showGroupCallConfirmDialog();
            showMenu(BaseChatRoomActivity.MenuState.Normal);
        }
    }

    @Override
    public void onShowContactCard(Contact contact) {
        // Posted to the UI thread so the card is shown there whatever thread the adapter calls
        // from.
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
    public void onShowLottieAnimation(String effect) {
        if (lottieAnimationView != null) {
            // Only these two asset names play. Any other value is ignored.
            switch (effect) {
                case "birthday.json":
                    lottieAnimationView.setAnimation("birthday.json");
                    lottieAnimationView.setProgress(0f);
                    lottieAnimationView.playAnimation();
                    break;
                case "love.json":
                    lottieAnimationView.setAnimation("love.json");
                    lottieAnimationView.setProgress(0f);
                    lottieAnimationView.playAnimation();
                    break;
            }
        }
    }

    @Override
    public void onShowSpecialEffect(String effect) {
        // The effect string is used directly as the animation asset name. Empty strings are
        // skipped.
        if (specialEffectsView != null && !effect.isEmpty()) {
            specialEffectsView.setAnimation(effect);
            specialEffectsView.setProgress(0f);
            specialEffectsView.playAnimation();
        }
    }

    @Override
    public void onPublishReadCountMessage(boolean isLoadMore, List<GroupChatMessage> list, int lastFirstVisibleItem) {
        try {
            if (groupInfo.getRelation() != 1) {
                return;
            }

            boolean isNoBurn = getIsNoReadEnable();

            long burnTime = 0;
            int errorCode = -1;

            // Only rows from lastFirstVisibleItem to the end of the list are scanned. A row is
            // marked read when it belongs to someone else and its read count is 0. errorCode
            // becomes > -1 only when at least one row was marked.
            if (isLoadMore && lastFirstVisibleItem > -1) {
                for (int i = lastFirstVisibleItem; i < list.size(); i++) {
                    GroupChatMessage message = list.get(i);
                    if ((!message.getOwner().equals(account)) && message.getReadCount() == 0) {
                        message.setReadCount(1);
                        // message types 1 and 100 do not move the burn time
                        if (message.getMsgType() != 1 && message.getMsgType() != 100)
                        {
                            if (message.getServerTime() > burnTime) burnTime = message.getServerTime();
                        }
                        errorCode = lastFirstVisibleItem;
                    }
                }
            }

            long currentTime = SyncTimeUtil.getTime();
            // burnTime ends as the later of the newest qualifying server time and the synced
            // clock, so it is never earlier than the current synced time.
            if (currentTime > burnTime) {
                burnTime = currentTime;
            }

            boolean updateRs = dbManager.updateGroupBurnTime(groupInfo.getId(), burnTime, true);


            // The read receipt and the own-message read update go out only when this pass actually
            // marked a message.
            if (errorCode > -1) {
                dbManager.updateSelfGroupMessageRead(groupInfo.getId(), burnTime, true);
                int roomType = 0;
                // Uses the same 100-member threshold that turns off typing notices.
                if (groupInfo.getMemberCount() > 100) {
                    roomType = 1;
                }

                JsonObject msgContext = new JsonObject();
                msgContext.addProperty("user_id", account);
                msgContext.addProperty("display_name", PreferenceUtil.getInstance().getNickName(account));
                msgContext.addProperty("type", 11);
                msgContext.addProperty("from", 0);
                msgContext.addProperty("time", burnTime);
                msgContext.addProperty("receiver", "*");
                msgContext.addProperty("send_time", SyncTimeUtil.getTime());

                // Topic is "chatroom/<group id>/MessageBox". Receiver "*" addresses the whole
                // room.
                String topic = String.format("chatroom/%s/MessageBox", groupInfo.getId());
                SetReadBean readTime = new SetReadBean(topic, "*", burnTime, msgContext.toString());
                // Send mode: 1 when no-read is enabled, otherwise 0 for rooms of up to 100 members
                // and 2 for larger rooms.
                sendMessageManager.sendReadTime(readTime, isNoBurn ? 1 : (roomType == 0 ? 0 : 2));
            }

            // The refresh runs only when the database reports that the burn time was updated.
            if (updateRs) {
                onTriggerRefresh();
            }


        } catch (Exception e) {
            Log.d(TAG, "publish error");
        }
    }

    @Override
    public void onTriggerRefresh() {
        // Overdue messages for this group are updated before the list is reloaded.
        MessagesController.getInstance(account).updateOverTimeGroupMessage(groupInfo.getId());
        refreshTargetMessageList();
    }

    @Override
    protected boolean isCurrentChatroom(Object o) {
        // Matches by group id. Anything that is not a GroupInfo never matches.
        return o instanceof GroupInfo && ((GroupInfo) o).getId().equals(groupInfo.getId());
    }

    @Override
    protected void handleQuickChatSearchAction() {
        startActivity(new Intent(this, SearchActivity.class));
    }
}
